package com.amoad;

/**
 * SDK の設定値です。
 */
final class AMoAdBuildConfig {

    /** uid / id_type の Cookie を置くドメイン */
    static final String[] COOKIE_DOMAINS = {"https://d.adnetwork.example", "https://c.adnetwork.example"};

    /** クリック計測のホスト。このホストへの遷移はブラウザで開く */
    static final String[] CLICK_DOMAINS = {"c.adnetwork.example"};

    /**
     * 広告配信元の URL (システムプロパティ com.amoad.adServerUrl)。配信元は作り直していないため既定値はなく、
     * 未設定の間は広告の取得が失敗します。テストや起動はループバックのスタンドインを指します。
     */
    static String getAdServerUrl() {
        return System.getProperty("com.amoad.adServerUrl");
    }

    private AMoAdBuildConfig() {
    }

}
