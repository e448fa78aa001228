/*
 * Static helpers for ad content shown in a WebView, backed by a lazily created singleton.
 * prepareAd fetches the advertising ID (or a UUID in its place) on a background thread, then
 * writes it as cookies for each configured cookie domain. shouldOverrideUrlLoading sends
 * ad-related URLs (guideline pages, click-tracking hosts and market: links) to the external
 * browser and reports whether it handled the URL.
 */
package com.amoad;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.amoad.common.Threads;

import java.text.MessageFormat;

/**
 * SDKの制御を行うクラスです。
 */
public final class AMoAdWeb {

    /** インスタンス */
    private static AMoAdWeb mInstance;

    /**
     * Set on the background thread started by prepareAd; syncCookie reads it right after on that
     * same thread.
     */
    private AMoAdIdfa mIdfa;

    /**
     * インスタンスの生成
     *
     * @return インスタンス
     */
    private static synchronized AMoAdWeb getInstance() {
        // synchronized so that concurrent first calls still create only one instance.
        if (mInstance == null) mInstance = new AMoAdWeb();
        return mInstance;
    }

    /**
     * コンストラクタ
     */
    private AMoAdWeb() {
    }

    private void innerPrepareAd(final Context context) {
        Threads.start(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because fetching the advertising ID info can block.
                AdvertisingIdInfoUtils.Data data = AdvertisingIdInfoUtils.getAdvertisingIdInfoOrUuidInfo(context);
                mIdfa = new AMoAdIdfa(data.getType(), data.getUid(), data.isOptout());
                syncCookie(context);
            }
        });
    }

    /**
     * UIDをCookieに同期します。
     *
     * @param context コンテキスト
     */
    @SuppressWarnings("deprecation")
    private void syncCookie(Context context) {
        // createInstance must be called before CookieSyncManager.getInstance, which throws if no
        // instance has been created.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        for (String domain : AMoAdBuildConfig.COOKIE_DOMAINS) {
            // Each domain receives three cookies: the URL-encoded UID, its ID type, and a fixed
            // w=1.
            cookieManager.setCookie(domain, String.format("uid=%s", AMoAdUtils.encode(mIdfa.getUid(), "UTF-8")));
            cookieManager.setCookie(domain, String.format("id_type=%s", mIdfa.getType()));
            cookieManager.setCookie(domain, "w=1");
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 広告らしきURLをブラウザで開きます。<br>
     * 処理を委譲した場合はtrueを、なにもしなかった場合はfalseを返します。
     *
     * @param view WebView
     * @param url  URL
     * @return 処理を委譲した場合はtrue、なにもしなかった場合はfalse
     */
    private boolean innerShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        // A true return tells the caller that the URL was handed to the browser and the WebView
        // should not load it itself.
        if (isInfoUri(uri) || isClickUri(uri) || isMarketUri(uri)) {
            AMoAdLogger.getInstance().i(MessageFormat.format("広告URLです。(url={0})", url));
            AMoAdUtils.openUrlWithBrowser(view.getContext(), url);
            return true;
        }

        return false;
    }

    public static void prepareAd(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        AMoAdWeb.getInstance().innerPrepareAd(context);
    }

    /**
     * URLを制御します。<br/>
     * 処理を委譲した場合はtrueを、なにもしなかった場合はfalseを返します。
     *
     * @param view WebView
     * @param url  URL
     * @return 処理を委譲した場合はtrue、なにもしなかった場合はfalse
     */
    public static boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Null arguments are passed through as "not handled", so the WebView keeps its default
        // loading.
        if (view == null || url == null) return false;
        return getInstance().innerShouldOverrideUrlLoading(view, url);
    }

    /**
     * クリック計測URLかどうかを判定します。
     *
     * @param uri URI
     * @return クリック計測URLかどうか
     */
    private static boolean isClickUri(Uri uri) {
        String host = uri.getHost();
        // Only an exact host match counts, so subdomains of a listed domain do not match; a URI
        // without a host (getHost returns null) never matches.
        for (String domain : AMoAdBuildConfig.CLICK_DOMAINS) {
            if (domain.equals(host)) return true;
        }
        return false;
    }

    /**
     * marketスキームかどうかを判定します。
     *
     * @param uri URI
     * @return marketスキームかどうか
     */
    private static boolean isMarketUri(Uri uri) {
        return "market".equals(uri.getScheme());
    }

    /**
     * ガイドラインURLかどうかを判定します。
     *
     * @param uri URI
     * @return ガイドラインURLかどうか
     */
    private static boolean isInfoUri(Uri uri) {
        // Compares a prefix of the whole URI string, so the scheme and host must match exactly as
        // written.
        return uri.toString().startsWith("http://d.adnetwork.example/guideline");
    }

}
