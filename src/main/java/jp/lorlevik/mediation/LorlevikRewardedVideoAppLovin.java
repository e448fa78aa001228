/*
 * Wraps an AppLovin incentivized interstitial so the lorlevik mediation layer can load and show it
 * as a rewarded video. The constructor builds the interstitial on an AppLovin SDK instance
 * configured from the service parameters. load and show either answer at once from
 * isAdReadyToDisplay or hand the single inner listener to AppLovin. That listener turns each
 * AppLovin callback into a call on mListener and keeps mAdnetworkStatus current, which loadStatus
 * returns. The reward signal comes from the playback-end callback, not from AppLovin's
 * reward-validation callbacks.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

/**
 * Adapts an AppLovin incentivized interstitial to the lorlevik rewarded-video custom event; one
 * listener object receives every AppLovin callback and forwards it to mListener.
 */
public class LorlevikRewardedVideoAppLovin extends LorlevikRewardedVideoCustomEvent {
    /**
     * Keys looked up in serviceParam; a missing key leaves the SDK key or placement null.
     */
    private static final String SDK_KEY = "sdk_key";
    private static final String PLACEMENT_KEY = "placement";
    private static final String NAME = "AppLovin";
    private final String mPlacement;
    private final AppLovinIncentivizedInterstitial mAppLovinRewardedVideo;
    /**
     * One listener instance serves the load, display, playback, click and reward callbacks, so
     * every event goes through the same forwarding code and reports the same adapter.
     */
    private final RewardedVideoListener mAppLovinListener = new RewardedVideoListener();

    public LorlevikRewardedVideoAppLovin(Map<String, String> serviceParam, Activity activity,
                                      Boolean testMode, Boolean verbose,
                                      Listener listener, LorlevikAdRequestTargeting targeting) {
        super(serviceParam, testMode, verbose, listener, targeting);

        String sdkKey = serviceParam.get(SDK_KEY);
        mPlacement = serviceParam.get(PLACEMENT_KEY);

        // The test-ads and verbose-logging flags from the mediation request go into the settings
        // before the SDK instance is obtained, so they apply to that instance.
        final AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setTestAdsEnabled(testMode);
        settings.setVerboseLogging(verbose);

        // The SDK instance is keyed by sdkKey and built on the application context, not on the
        // activity passed in.
        mAppLovinRewardedVideo = new AppLovinIncentivizedInterstitial(
                AppLovinSdk.getInstance(sdkKey, settings, activity.getApplicationContext()));
    }

    @Override
    public void load(Map<String, String> serviceParam, Activity activity) {
        // An ad AppLovin already holds is reported loaded at once without another preload;
        // otherwise the result arrives later through adReceived or failedToReceiveAd.
        if (mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        } else {
            mAdnetworkStatus = AdnetworkStatus.LOADING;
            mAppLovinRewardedVideo.preload(mAppLovinListener);
        }
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        if (mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            // The same listener is passed for all four callback roles, so opening, playback, click
            // and reward events all reach the forwarding code.
            mAppLovinRewardedVideo.show(activity, mPlacement,
                    mAppLovinListener, mAppLovinListener, mAppLovinListener, mAppLovinListener);
        } else {
            // With no ready ad the failure is reported synchronously with the code string "-300",
            // a code that failedToReceiveAd also sends as a playback failure.
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(-300));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        // A fixed string, not a value read from the AppLovin SDK.
        return "7.8.5";
    }

    class RewardedVideoListener implements AppLovinAdLoadListener,
            AppLovinAdDisplayListener,
            AppLovinAdVideoPlaybackListener,
            AppLovinAdClickListener,
            AppLovinAdRewardListener {

        //AppLovinAdLoadListener implementation
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            LorlevikRewardedVideoAppLovin.this.mAdnetworkStatus = AdnetworkStatus.LOADED;
            LorlevikRewardedVideoAppLovin.this.mListener.onLoaded(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            // The status becomes NOT_DISPLAYABLE before mListener is called, so loadStatus already
            // shows the failure inside any of the callbacks below.
            LorlevikRewardedVideoAppLovin.this.mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // -300 and -6 are reported as playback failures, 204 as no fill
            switch (errorCode) {
                case -300:
                case -6:
                    LorlevikRewardedVideoAppLovin.this.mListener.onFailedToPlay(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(errorCode));
                    break;
                case 204:
                    LorlevikRewardedVideoAppLovin.this.mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.NO_ADS, String.valueOf(errorCode));
                    break;
                default:
                    // Any code not listed, for example 500, goes to onFailedToLoad as LOAD_FAILED
                    // with the text "500".
                    LorlevikRewardedVideoAppLovin.this.mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode));
            }
        }

        //AppLovinAdDisplayListener implementation
        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            LorlevikRewardedVideoAppLovin.this.mListener.onOpened(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            LorlevikRewardedVideoAppLovin.this.mListener.onClosed(LorlevikRewardedVideoAppLovin.this);
        }

        //AppLovinAdVideoPlaybackListener implementation
        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            LorlevikRewardedVideoAppLovin.this.mListener.onStarted(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            // Reward is granted only when AppLovin flags the playback as fully watched; a partial
            // view closes without onShouldReward.
            if (fullyWatched) {
                LorlevikRewardedVideoAppLovin.this.mListener.onShouldReward(LorlevikRewardedVideoAppLovin.this);
            }
        }

        //AppLovinAdClickListener implementation
        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            LorlevikRewardedVideoAppLovin.this.mListener.onClicked(LorlevikRewardedVideoAppLovin.this);
        }

        //AppLovinAdRewardListener implementation
        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {

        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {

        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {

        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {

        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {

        }
    }
}
