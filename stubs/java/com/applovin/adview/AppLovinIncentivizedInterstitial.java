/*
 * Stand-in for AppLovin's AppLovinIncentivizedInterstitial (AppLovin SDK, not served): a rewarded
 * video with no network. preload loads an ad at once; show plays it through at once, calling
 * displayed, playback began, playback ended (fully watched), reward verified and hidden, in that
 * order. A shown ad is used up. Callbacks come on the main thread.
 */
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppLovinAd ad;

    public AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        final AppLovinAd loaded = new AppLovinAd();
        ad = loaded;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.adReceived(loaded);
            }
        });
    }

    public void show(Activity activity, String placement, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        final AppLovinAd shown = ad;
        if (shown == null) return;
        ad = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(shown);
                playbackListener.videoPlaybackBegan(shown);
                playbackListener.videoPlaybackEnded(shown, 100d, true);
                rewardListener.userRewardVerified(shown, new HashMap<String, String>());
                displayListener.adHidden(shown);
            }
        });
    }
}
