/*
 * Connects one maio zone to the lorlevik rewarded-video custom event through the shared
 * LorlevikRewardedVideoMaioManager. The constructor registers an inner listener under the zone id.
 * load and show only delegate to the manager, which answers through that listener, either directly
 * or by relaying maio's events. The flag mIsInitialNotificationForAdapter lets only the first load
 * outcome reach mListener, whether that is availability or a non-video failure. mAdnetworkStatus
 * is updated in the listener and read by loadStatus.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

/**
 * Adapts maio to the lorlevik rewarded-video custom event; all maio calls go through the
 * LorlevikRewardedVideoMaioManager singleton, keyed by zone id.
 */
public class LorlevikRewardedVideoMaio extends LorlevikRewardedVideoCustomEvent {
    private static final String MEDIA_ID = "media_id";
    private static final String ZONE_ID = "zone_id";
    private static final String NAME = "Maio";
    private final String mMediaId;
    private final String mZoneId;
    /**
     * True until the first load result has been forwarded; it is cleared by the first canShow true
     * or the first non-video failure and never set back.
     */
    private Boolean mIsInitialNotificationForAdapter;

    public LorlevikRewardedVideoMaio(Map<String, String> serviceParam, Activity activity,
                                  Boolean testMode, Boolean verbose,
                                  Listener listener, LorlevikAdRequestTargeting targeting) {
        super(serviceParam, testMode, verbose, listener, targeting);
        mMediaId = serviceParam.get(MEDIA_ID);
        mZoneId = serviceParam.get(ZONE_ID);
        mIsInitialNotificationForAdapter = true;

        MaioAdsListenerExtend maioListener = new MaioAdsListenerExtend();

        LorlevikRewardedVideoMaioManager maioManager = LorlevikRewardedVideoMaioManager.getInstance();
        // Registering replaces any listener the manager already held for this zone id, so only the
        // newest adapter for a zone receives maio events.
        maioManager.addListener(mZoneId, maioListener);
    }

    @Override
    public void load(Map<String, String> serviceParam, Activity activity) {
        // LOADING is set before delegating; the manager may call back synchronously, for example
        // with INVALID_ARGUMENT or NOT_LOADED, which then overwrites it.
        mAdnetworkStatus = AdnetworkStatus.LOADING;

        LorlevikRewardedVideoMaioManager maioManager = LorlevikRewardedVideoMaioManager.getInstance();
        maioManager.load(mMediaId, mZoneId, mTestMode, activity);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        LorlevikRewardedVideoMaioManager maioManager = LorlevikRewardedVideoMaioManager.getInstance();
        // show returns nothing; both success and failure come back only through the listener.
        maioManager.show(mZoneId);
    }

    @Override
    public String getSdkVersion() {
        LorlevikRewardedVideoMaioManager maioManager = LorlevikRewardedVideoMaioManager.getInstance();
        return maioManager.getSdkVersion();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The manager converts maio's failure reasons by name with valueOf, so these names must match
     * maio's. INVALID_ARGUMENT, NOT_LOADED and VIDEO are also sent by the manager itself.
     */
    enum FailNotificationReasonExtend {
        RESPONSE,
        NETWORK_NOT_READY,
        NETWORK,
        UNKNOWN,
        AD_STOCK_OUT,
        VIDEO,
        INVALID_ARGUMENT,
        NO_ACTIVITY,
        NOT_LOADED
    }

    class MaioAdsListenerExtend implements LorlevikRewardedVideoMaioManager.MaioManagerListener {

        @Override
        public void onChangedCanShow(final String zoneId, final boolean newValue) {
            // Events for other zones, and events after the first result, are dropped. A false
            // value changes nothing, so the adapter reports loaded at most once.
            if (!mIsInitialNotificationForAdapter || !zoneId.equals(mZoneId)) {
                return;
            }
            if(newValue) {
                mIsInitialNotificationForAdapter = false;
                mAdnetworkStatus = AdnetworkStatus.LOADED;
                mListener.onLoaded(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            mListener.onOpened(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onStartedAd(String zoneId) {
            mListener.onStarted(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFinishedAd(int playedSeconds, boolean skipped, int duration, String zoneId) {
            // A skipped video earns no reward.
            if (!skipped) mListener.onShouldReward(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClosedAd(String zoneId) {
            mListener.onClosed(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClickedAd(String zoneId) {
            mListener.onClicked(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFailed(FailNotificationReasonExtend failNotificationReason, String zoneId) {
            // The status becomes NOT_DISPLAYABLE for every reason, even when the failure is not
            // forwarded below.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // Video failures skip the first-notification check and are always forwarded as play
            // failures, which covers the manager's show on a zone that cannot show.
            if(failNotificationReason == FailNotificationReasonExtend.VIDEO) {
                mListener.onFailedToPlay(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, failNotificationReason.toString());
                return;
            }

            if(!mIsInitialNotificationForAdapter) return;
            mIsInitialNotificationForAdapter = false;

            // AD_STOCK_OUT maps to NO_ADS. Any other reason, for example NETWORK, maps to
            // LOAD_FAILED with the reason name "NETWORK" as the code string.
            if (failNotificationReason == FailNotificationReasonExtend.AD_STOCK_OUT) {
                mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.NO_ADS, failNotificationReason.toString());
            } else {
                mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.LOAD_FAILED, failNotificationReason.toString());
            }
        }
    }
}
