/*
 * Wraps a nend rewarded video for the lorlevik mediation layer. The constructor creates the nend
 * ad from the spot id and API key and attaches the inner listener. When targeting is given, it
 * also sets a user feature built by getNendAdUserFeature. load and show check isLoaded first: a
 * loaded video is reported or shown at once, otherwise loading starts and the listener reports the
 * result. The listener forwards nend events to mListener and keeps mAdnetworkStatus, which
 * loadStatus returns.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdUserFeature;
import net.nend.android.NendAdVideo;

/**
 * Adapts a nend rewarded video to the lorlevik rewarded-video custom event; nend callbacks are
 * forwarded through NendRewardedVideoListener.
 */
public class LorlevikRewardedVideoNend extends LorlevikRewardedVideoCustomEvent {
    private static final String API_KEY = "api_key";
    private static final String SPOT_ID_KEY = "spot_id";
    private static final String NAME = "nend";
    private final NendAdRewardedVideo mNendAdRewardedVideo;
    private final NendRewardedVideoListener mNendListener = new NendRewardedVideoListener();

    public LorlevikRewardedVideoNend(Map<String, String> serviceParam, Activity activity,
                                  Boolean testMode, Boolean verbose,
                                  Listener listener, LorlevikAdRequestTargeting targeting) {
        super(serviceParam, testMode, verbose, listener, targeting);
        // Integer.parseInt throws NumberFormatException when spot_id is missing or not a decimal
        // integer, so construction fails before any nend object is created.
        int spotId = Integer.parseInt(serviceParam.get(SPOT_ID_KEY));
        String apiKey = serviceParam.get(API_KEY);

        mNendAdRewardedVideo = new NendAdRewardedVideo(activity.getApplicationContext(), spotId, apiKey);
        // The listener is attached here, before load can call loadAd, so every load result reaches
        // it.
        mNendAdRewardedVideo.setAdListener(mNendListener);

        NendAdUserFeature feature = getNendAdUserFeature(targeting);
        // A null feature, from null targeting, means setUserFeature is never called.
        if (feature != null) {
            mNendAdRewardedVideo.setUserFeature(feature);
        }
    }

    @Override
    public void load(Map<String, String> serviceParam, Activity activity) {
        // A video still loaded from an earlier request is reported at once instead of being loaded
        // again.
        if (!mNendAdRewardedVideo.isLoaded()) {
            mAdnetworkStatus = AdnetworkStatus.LOADING;
            mNendAdRewardedVideo.loadAd();
        } else {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        }
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        if (mNendAdRewardedVideo.isLoaded()) {
            mNendAdRewardedVideo.showAd(activity);
        } else {
            // With no loaded video the play failure is reported synchronously with the code string
            // "PLAY_FAILED", the same string the listener's onFailedToPlay sends.
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, NendErrorCodeExtend.PLAY_FAILED.toString());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return "";
    }

    @Nullable
    @VisibleForTesting
    static NendAdUserFeature getNendAdUserFeature(@Nullable LorlevikAdRequestTargeting targeting) {
        // Null targeting yields no user feature at all rather than an empty one.
        if (targeting == null) {
            return null;
        }

        // Any gender other than MALE or FEMALE, including none, leaves gender null when it is
        // passed to the builder.
        NendAdUserFeature.Gender gender = null;
        if (targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.MALE) {
            gender = NendAdUserFeature.Gender.MALE;
        } else if (targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.FEMALE) {
            gender = NendAdUserFeature.Gender.FEMALE;
        }

        NendAdUserFeature.Builder builder = getUserFeatureBuilder();
        // The age is passed on as targeting reports it, with no range check here.
        builder.setAge(targeting.getAge());
        builder.setGender(gender);

        // The birthday is optional; without it the builder gets no setBirthday call.
        if (targeting.getBirthday() != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(targeting.getBirthday());
            // Calendar.MONTH is zero-based; nend takes the month as 1-12.
            builder.setBirthday(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        return builder.build();
    }

    @VisibleForTesting
    static NendAdUserFeature.Builder getUserFeatureBuilder() {
        // getNendAdUserFeature takes every builder from this method, a fresh instance each time.
        return new NendAdUserFeature.Builder();
    }

    class NendRewardedVideoListener implements NendAdRewardedListener {

        @Override
        public void onLoaded(NendAdVideo video) {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onFailedToLoad(NendAdVideo video, int errorCode) {
            // The status becomes NOT_DISPLAYABLE before notifying, so loadStatus matches inside
            // the callback.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // 204 means no ad was available
            switch (errorCode) {
                case 204:
                    mListener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.NO_ADS, String.valueOf(errorCode));
                    break;
                default:
                    // Any other code, for example 500, becomes LOAD_FAILED with the text "500".
                    mListener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode));
            }
        }

        @Override
        public void onFailedToPlay(NendAdVideo nendAdVideo) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // A playback failure also marks the ad as not displayable.
            mListener.onFailedToPlay(LorlevikRewardedVideoNend.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, NendErrorCodeExtend.PLAY_FAILED.toString());
        }

        @Override
        public void onShown(NendAdVideo nendAdVideo) {
            mListener.onOpened(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onStarted(NendAdVideo nendAdVideo) {
            mListener.onStarted(LorlevikRewardedVideoNend.this);
        }

        /**
         * Stopping, information clicks and nend's onRewarded forward nothing; the reward signal
         * comes only from onCompleted.
         */
        @Override
        public void onStopped(NendAdVideo nendAdVideo) {
        }

        @Override
        public void onCompleted(NendAdVideo nendAdVideo) {
            // Every completed playback triggers onShouldReward; there is no skip check here.
            mListener.onShouldReward(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onAdClicked(NendAdVideo nendAdVideo) {
            mListener.onClicked(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onInformationClicked(NendAdVideo nendAdVideo) {
        }

        @Override
        public void onClosed(NendAdVideo nendAdVideo) {
            mListener.onClosed(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem nendAdRewardItem) {
        }
    }

    /**
     * Its only constant's name is the code string for play failures, since nend's onFailedToPlay
     * supplies no error code.
     */
    enum NendErrorCodeExtend {
        PLAY_FAILED
    }
}
