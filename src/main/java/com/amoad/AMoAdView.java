package com.amoad;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.amoad.common.DensityUtils;

import java.util.concurrent.TimeUnit;

/**
 * バナー広告のビューです。sid (広告枠 ID) を設定してウィンドウに置くと、その枠の広告を取得して表示し、
 * 結果を {@link AdCallback} に知らせます。ウィンドウに置き直すたびに新しい広告に替わり、
 * rotateTransition が ALPHA ならフェードインします。
 */
public class AMoAdView extends FrameLayout {

    /** 広告が替わるときの効果 */
    public enum RotateTransition {
        NONE,
        ALPHA
    }

    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;
    private static final long ALPHA_DURATION_MILLIS = 300;

    private String mSid;
    private RotateTransition mRotateTransition = RotateTransition.NONE;
    private boolean mResponsiveStyle;
    private AdCallback mCallback;
    private int mNetworkTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);
    private WebView mWebView;

    public AMoAdView(Context context) {
        super(context);
    }

    public String getSid() {
        return mSid;
    }

    public void setSid(String sid) {
        mSid = sid;
    }

    public RotateTransition getRotateTransition() {
        return mRotateTransition;
    }

    public void setRotateTransition(RotateTransition rotateTransition) {
        mRotateTransition = rotateTransition;
    }

    /** true で親の幅いっぱいに広げ、高さは 320:50 の比率にします。 */
    public boolean isResponsiveStyle() {
        return mResponsiveStyle;
    }

    public void setResponsiveStyle(boolean responsiveStyle) {
        mResponsiveStyle = responsiveStyle;
        requestLayout();
    }

    public AdCallback getCallback() {
        return mCallback;
    }

    public void setCallback(AdCallback callback) {
        mCallback = callback;
    }

    int getNetworkTimeoutMillis() {
        return mNetworkTimeoutMillis;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdLoaderManager.getInstance().start(getContext(), mSid, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        AdLoaderManager.getInstance().unregisterView(mSid, this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            AdLoaderManager.getInstance().resume(mSid);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = DensityUtils.getDensity(getContext());
        int width = mResponsiveStyle && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec)
                : (int) (BANNER_WIDTH_DP * density);
        int height = width * BANNER_HEIGHT_DP / BANNER_WIDTH_DP;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** AdLoader から UI スレッドで呼ばれます。 */
    void onAdLoaded(AdResult result, String html) {
        if (result == AdResult.Success) {
            if (mWebView == null) {
                mWebView = createAdWebView(getContext(), null);
                addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            mWebView.loadDataWithBaseURL(AMoAdBuildConfig.getAdServerUrl(), html, "text/html", "UTF-8", null);
            if (mRotateTransition == RotateTransition.ALPHA) {
                mWebView.setAlpha(0f);
                mWebView.animate().alpha(1f).setDuration(ALPHA_DURATION_MILLIS);
            }
        }
        if (mCallback == null) {
            return;
        }
        if (result == AdResult.Success) {
            mCallback.didReceiveAd();
        } else if (result == AdResult.Empty) {
            mCallback.didReceiveEmptyAd();
        } else {
            mCallback.didFailToReceiveAdWithError();
        }
    }

    /**
     * 広告の HTML を表示する WebView です。広告内のリンクはブラウザで開き、onClick があれば続けて呼びます。
     */
    static WebView createAdWebView(Context context, final Runnable onClick) {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AMoAdUtils.openUrlWithBrowser(view.getContext(), url);
                if (onClick != null) {
                    onClick.run();
                }
                return true;
            }
        });
        return webView;
    }

}
