package jp.lorlevik.fluctsdk;

import android.webkit.WebView;

/**
 * What an {@link AdWebView} reports to its banner.
 */
interface AdWebViewListener {
    /** The window holding the view was shown (true) or hidden (false). */
    void onVisibilityChanged(boolean visible);

    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);

    /** The ad to load had no content. */
    void onNoAd();

    /** The ad page finished loading. */
    void onReady();

    /** The user opened a link of the ad. */
    void onTapped();
}
