package jp.lorlevik.fluctsdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports an {@link AdWebView}'s page events to its listener; a link the user opens in the ad
 * goes to the browser.
 */
class AdWebViewClient extends WebViewClient {
    private AdWebView webView;

    void setWebView(AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AdWebViewListener listener = listener();
        if (listener != null) listener.onReady();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        AdWebViewListener listener = listener();
        if (listener != null) listener.onReceivedError(view, errorCode, description, failingUrl);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AdWebViewListener listener = listener();
        if (listener != null) listener.onTapped();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing can open the link: the ad stays as it is.
        }
        return true;
    }

    private AdWebViewListener listener() {
        return webView == null ? null : webView.getListener();
    }
}
