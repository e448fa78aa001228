/*
 * Holds the single maio SDK setup for the process and routes maio's global callbacks to per-zone
 * adapter listeners. Adapters register with addListener keyed by zone id. The first load with a
 * non-empty media id initialises maio and returns, and the result for the zone arrives later
 * through MaioAdsListener. Later loads ask canShow directly, and show reinstalls the manager's
 * listener before showing. A zone's listener is removed after most reported failures, so later
 * events for that zone are dropped until an adapter registers again.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListenerInterface;

class LorlevikRewardedVideoMaioManager {

    /**
     * The single listener given to maio at init and again before each show; for each event it
     * looks up the adapter listener registered for that zone.
     */
    private final MaioAdsListener mMaioListener = new MaioAdsListener();
    /**
     * Set before MaioAds.init, so init runs once; the media id and test mode of later loads are
     * only checked, not applied.
     */
    private Boolean mIsInitialized;
    /**
     * One adapter listener per zone id; a later put for the same zone replaces the earlier one.
     */
    private Map<String, LorlevikRewardedVideoMaio.MaioAdsListenerExtend> mMaioAdsListenerExtends = new HashMap<>();

    private static final LorlevikRewardedVideoMaioManager sInstance = new LorlevikRewardedVideoMaioManager();

    private LorlevikRewardedVideoMaioManager() {
        mIsInitialized = false;
    }

    static LorlevikRewardedVideoMaioManager getInstance() {
        return sInstance;
    }

    void addListener(String zoneId, LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener) {
        mMaioAdsListenerExtends.put(zoneId, listener);
    }

    void load(String mediaId, String zoneId, Boolean testMode, Activity activity) {
        // A missing or empty media id fails every registered listener with INVALID_ARGUMENT, not
        // only the caller's, and passes each of them the caller's zone id. The listeners stay
        // registered.
        if(mediaId == null || mediaId.isEmpty()) {
            for (Map.Entry<String, LorlevikRewardedVideoMaio.MaioAdsListenerExtend> entry : mMaioAdsListenerExtends.entrySet()) {
                entry.getValue().onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.INVALID_ARGUMENT, zoneId);
            }
            return;
        }

        if(!mIsInitialized) {
            mIsInitialized = true;
            // Test mode is set before init and comes from the first load only.
            MaioAds.setAdTestMode(testMode);
            MaioAds.init(activity, mediaId, mMaioListener);
            // The first load reports nothing itself; the adapter learns the outcome from maio's
            // onChangedCanShow or onFailed for its zone.
            return;
        }

        LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = mMaioAdsListenerExtends.get(zoneId);
        if(listener == null) return;

        // On later loads a showable zone is reported at once. A zone that cannot show fails with
        // NOT_LOADED and loses its listener, so a later load for it stops at the null check.
        if(MaioAds.canShow(zoneId)) {
            listener.onChangedCanShow(zoneId, true);
        } else {
            listener.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.NOT_LOADED, zoneId);
            mMaioAdsListenerExtends.remove(zoneId);
        }
    }

    void show(String zoneId) {
        if(MaioAds.canShow(zoneId)) {
            // maio has one global listener, which the app sets for its own shows: take it back
            MaioAds.setMaioAdsListener(mMaioListener);
            MaioAds.show(zoneId);
        } else {
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = mMaioAdsListenerExtends.get(zoneId);
            if(listener != null) {
                // A zone that cannot show is reported as VIDEO, which the adapter always forwards
                // as a play failure; the listener is removed after it has been notified.
                listener.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.VIDEO, zoneId);
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    String getSdkVersion() {
        return MaioAds.getSdkVersion();
    }

    class MaioAdsListener implements MaioAdsListenerInterface {

        @Override
        public void onInitialized() {}

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            // The listener is looked up when each event arrives, so a zone removed after a failure
            // gets no further events.
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(listener != null) {
                listener.onChangedCanShow(zoneId, newValue);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(listener != null) {
                listener.onOpenAd(zoneId);
            }
        }

        @Override
        public void onStartedAd(String zoneId) {
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(listener != null) {
                listener.onStartedAd(zoneId);
            }
        }

        @Override
        public void onFinishedAd(int playedSeconds, boolean skipped, int duration, String zoneId) {
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onFinishedAd(playedSeconds, skipped, duration, zoneId);
            }
        }

        @Override
        public void onClickedAd(String zoneId) {
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onClickedAd(zoneId);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (listener != null) {
                listener.onClosedAd(zoneId);
            }
        }

        @Override
        public void onFailed(FailNotificationReason failNotificationReason, String zoneId) {
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(listener != null) {
                // valueOf converts by name, so each maio reason needs a
                // FailNotificationReasonExtend constant with the same name, or it throws
                // IllegalArgumentException. The entry is removed only after the listener has been
                // notified.
                listener.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.valueOf(failNotificationReason.toString()), zoneId);
                LorlevikRewardedVideoMaioManager.this.mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    /**
     * The contract the adapter's listener implements. It mirrors maio's listener, except that
     * onFailed takes the adapter's own reason enum.
     */
    public interface MaioManagerListener {
        void onChangedCanShow(final String zoneId, final boolean newValue);
        void onOpenAd(String zoneId);
        void onStartedAd(String zoneId);
        void onFinishedAd(int playedSeconds, boolean skipped, int duration, String zoneId);
        void onClickedAd(String zoneId);
        void onClosedAd(String zoneId);
        void onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend failNotificationReason, String zoneId);
    }
}
