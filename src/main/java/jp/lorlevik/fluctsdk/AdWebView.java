package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView showing one banner ad at a fixed size; it reports its window's visibility, the page
 * state and taps to an {@link AdWebViewListener}.
 */
class AdWebView extends WebView {
    private AdWebViewListener listener;
    private int widthPx;
    private int heightPx;

    private AdWebView(Context context) {
        super(context);
    }

    static AdWebView create(Context context) {
        return new AdWebView(context);
    }

    /** The size in px the view measures to; 0 leaves a side to the layout. */
    void setSize(int widthPx, int heightPx) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        requestLayout();
    }

    void configure(Context context, WebSettings settings) {
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
    }

    void setListener(AdWebViewListener listener) {
        this.listener = listener;
    }

    AdWebViewListener getListener() {
        return listener;
    }

    /** Loads the ad's HTML; an ad with no HTML is reported as no ad. */
    void loadHtml(String html, String baseUrl) {
        if (TextUtils.isEmpty(html)) {
            if (listener != null) listener.onNoAd();
            return;
        }
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (widthPx > 0 && heightPx > 0) {
            setMeasuredDimension(widthPx, heightPx);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (listener != null) listener.onVisibilityChanged(visibility == VISIBLE);
    }
}
