/*
 * Stand-in for nend's NendAdRewardedVideo (nend SDK, not served): a rewarded video with no
 * network. loadAd loads at once; showAd plays it through at once, calling shown, started,
 * completed, rewarded and closed, in that order. A shown ad is used up. Callbacks come on the
 * main thread.
 */
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NendAdRewardedVideo extends NendAdVideo {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NendAdRewardedListener listener;
    private boolean loaded;

    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }

    public void setUserFeature(NendAdUserFeature userFeature) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd() {
        loaded = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLoaded(NendAdRewardedVideo.this);
            }
        });
    }

    public void showAd(Activity activity) {
        if (!loaded) return;
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                NendAdRewardedVideo video = NendAdRewardedVideo.this;
                listener.onShown(video);
                listener.onStarted(video);
                listener.onCompleted(video);
                listener.onRewarded(video, new NendAdRewardItem());
                listener.onClosed(video);
            }
        });
    }
}
