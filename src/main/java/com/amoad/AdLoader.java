package com.amoad;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 1 枠 (zoneId) の広告を配信元 ({@link AMoAdBuildConfig#getAdServerUrl()}) から 1 回取得し、登録された
 * AMoAdView に UI スレッドで渡します。ウィンドウに置かれていないビューには、置かれて {@link #resume()} される
 * まで渡しません。渡し終えたら (ビューがなければ取得後すぐに) OnLoadFinishListener に知らせます。
 * 配信元の応答: 200 と HTML で広告あり、204 か空の本文で広告なし、400 以上でエラー。
 */
final class AdLoader implements Runnable {

    private static final String TAG = "AdLoader";

    private final String mZoneId;
    private final int mTimeoutMillis;
    private final OnLoadFinishListener mListener;
    private final Handler mHandler;
    private final List<AMoAdView> mViews = new ArrayList<>();

    private volatile AdResult mResult;
    private volatile AMoAdError mError;
    private volatile String mHtml;
    private boolean mFinished;

    AdLoader(Context context, String zoneId, int timeoutMillis, OnLoadFinishListener listener) {
        mZoneId = zoneId;
        mTimeoutMillis = timeoutMillis;
        mListener = listener;
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void run() {
        String server = AMoAdBuildConfig.getAdServerUrl();
        if (server == null) {
            finishLoading(AdResult.Failure, AMoAdError.NoAdServer, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(server + "?sid=" + AMoAdUtils.encode(mZoneId, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(mTimeoutMillis);
            connection.setReadTimeout(mTimeoutMillis);
            int status = connection.getResponseCode();
            if (status >= 400) {
                finishLoading(AdResult.Failure, AMoAdError.ServerError, null);
                return;
            }
            String html = read(connection.getInputStream());
            if (status == HttpURLConnection.HTTP_NO_CONTENT || html.trim().isEmpty()) {
                finishLoading(AdResult.Empty, null, null);
            } else {
                finishLoading(AdResult.Success, null, html);
            }
        } catch (IOException e) {
            Logger.w(TAG, e);
            finishLoading(AdResult.Failure, AMoAdError.NetworkError, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void finishLoading(AdResult result, AMoAdError error, String html) {
        mError = error;
        mHtml = html;
        mResult = result;
        mHandler.post(mDeliver);
    }

    void register(AMoAdView view) {
        synchronized (mViews) {
            if (!mViews.contains(view)) {
                mViews.add(view);
            }
        }
        mHandler.post(mDeliver);
    }

    void unregister(AMoAdView view) {
        synchronized (mViews) {
            mViews.remove(view);
        }
        mHandler.post(mDeliver);
    }

    /** ウィンドウに置かれたビューへ、取得済みの広告を渡します。 */
    void resume() {
        mHandler.post(mDeliver);
    }

    AdResult getResult() {
        return mResult;
    }

    AMoAdError getError() {
        return mError;
    }

    String getHtml() {
        return mHtml;
    }

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            if (mResult == null || mFinished) {
                return;
            }
            List<AMoAdView> ready = new ArrayList<>();
            boolean done;
            synchronized (mViews) {
                for (AMoAdView view : mViews) {
                    if (view.isAttachedToWindow()) {
                        ready.add(view);
                    }
                }
                mViews.removeAll(ready);
                done = mViews.isEmpty();
            }
            for (AMoAdView view : ready) {
                view.onAdLoaded(mResult, mHtml);
            }
            if (done) {
                mFinished = true;
                mListener.onLoadFinish(AdLoader.this, mZoneId);
            }
        }
    };

    interface OnLoadFinishListener {

        void onLoadFinish(AdLoader loader, String zoneId);

    }

}
