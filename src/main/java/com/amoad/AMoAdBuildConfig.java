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

    /** 動画ボタンの画像のホスト */
    static final String IMAGE_HOST = "https://images.example";

    /**
     * 動画ボタンの画像を取りに行く URL。IMAGE_HOST をシステムプロパティ com.amoad.imageServerUrl に置き換えます。
     * 未設定の間は null で、画像は取得しません (外部のホストには接続しません)。
     */
    static String getImageUrl(String url) {
        String server = System.getProperty("com.amoad.imageServerUrl");
        return server == null || !url.startsWith(IMAGE_HOST) ? null : server + url.substring(IMAGE_HOST.length());
    }

    private AMoAdBuildConfig() {
    }

}
