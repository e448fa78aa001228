package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rewarded video of one ad unit (group id and unit id). Each load creates the mediation
 * adapters of the networks its settings turn on, loads them all, keeps the first that loads for
 * show, and relays the adapters' events to its {@link Listener}.
 */
public class LorlevikRewardedVideo {

    public interface Listener {
        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode code);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode code);

        void onOpened(String groupId, String unitId);

        void onStarted(String groupId, String unitId);

        void onShouldReward(String groupId, String unitId);

        void onClosed(String groupId, String unitId);
    }

    private static final String MEDIATION = "jp.lorlevik.mediation.LorlevikRewardedVideo";

    /** One instance per unit, for the process. */
    private static final Map<String, LorlevikRewardedVideo> sInstances = new HashMap<>();

    private final String mGroupId;
    private final String mUnitId;
    private WeakReference<Activity> mActivity;
    private LorlevikRewardedVideoSettings mSettings = new LorlevikRewardedVideoSettings.Builder().build();
    private Listener mListener;

    private final List<LorlevikRewardedVideoCustomEvent> mLoading = new ArrayList<>();
    private final List<LorlevikErrorCode> mLoadErrors = new ArrayList<>();
    private LorlevikRewardedVideoCustomEvent mLoaded;
    private LorlevikRewardedVideoCustomEvent mShowing;

    private LorlevikRewardedVideo(String groupId, String unitId) {
        this.mGroupId = groupId;
        this.mUnitId = unitId;
    }

    public static LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity) {
        return getInstance(groupId, unitId, activity, null);
    }

    /**
     * The unit's instance, now bound to this activity; settings, when given, apply from its next
     * load on.
     */
    public static synchronized LorlevikRewardedVideo getInstance(String groupId, String unitId,
                                                                 Activity activity,
                                                                 LorlevikRewardedVideoSettings settings) {
        String key = groupId + "/" + unitId;
        LorlevikRewardedVideo instance = sInstances.get(key);
        if (instance == null) {
            instance = new LorlevikRewardedVideo(groupId, unitId);
            sInstances.put(key, instance);
        }
        instance.mActivity = new WeakReference<>(activity);
        if (settings != null) {
            instance.mSettings = settings;
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public boolean isAdLoaded() {
        return mLoaded != null
                && mLoaded.loadStatus() == LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
    }

    /**
     * Reports onLoaded at once when an ad is still loaded; else starts a new round of adapters
     * (each adapter answers one load only). onFailedToLoad comes when every adapter has failed:
     * NO_ADS when none had an ad, else LOAD_FAILED.
     */
    public void loadAd() {
        if (isAdLoaded()) {
            if (mListener != null) mListener.onLoaded(mGroupId, mUnitId);
            return;
        }
        Activity activity = mActivity.get();
        if (activity == null) {
            if (mListener != null) mListener.onFailedToLoad(mGroupId, mUnitId, LorlevikErrorCode.LOAD_FAILED);
            return;
        }
        mLoaded = null;
        mLoading.clear();
        mLoadErrors.clear();
        List<Map<String, String>> params = new ArrayList<>();
        addAdapter("AppLovin", mSettings.isAppLovinActive(), params, activity, "sdk_key", "placement");
        addAdapter("Maio", mSettings.isMaioActive(), params, activity, "media_id", "zone_id");
        addAdapter("Nend", mSettings.isNendActive(), params, activity, "api_key", "spot_id");
        addAdapter("UnityAds", mSettings.isUnityAdsActive(), params, activity, "game_id", "placement_id");
        if (mLoading.isEmpty()) {
            mLoadErrors.add(LorlevikErrorCode.NO_ADS);
            reportLoadFailure();
            return;
        }
        List<LorlevikRewardedVideoCustomEvent> adapters = new ArrayList<>(mLoading);
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).load(params.get(i), activity);
        }
    }

    /**
     * The ad service that names each network's ids for a unit is not rebuilt: a network gets the
     * unit's group id as its app or media key and the unit id as its zone or placement. An adapter
     * that cannot be made from them counts as a failed load.
     */
    private void addAdapter(String network, boolean active, List<Map<String, String>> params,
                            Activity activity, String groupKey, String unitKey) {
        if (!active) return;
        Map<String, String> serviceParam = new HashMap<>();
        serviceParam.put(groupKey, mGroupId);
        serviceParam.put(unitKey, mUnitId);
        try {
            Constructor<?> constructor = Class.forName(MEDIATION + network).getConstructor(
                    Map.class, Activity.class, Boolean.class, Boolean.class,
                    LorlevikRewardedVideoCustomEvent.Listener.class, LorlevikAdRequestTargeting.class);
            mLoading.add((LorlevikRewardedVideoCustomEvent) constructor.newInstance(serviceParam, activity,
                    mSettings.isTestMode(), mSettings.isDebugMode(), mRelay, null));
            params.add(serviceParam);
        } catch (ReflectiveOperationException | RuntimeException e) {
            mLoadErrors.add(LorlevikErrorCode.LOAD_FAILED);
        }
    }

    private void reportLoadFailure() {
        LorlevikErrorCode code = LorlevikErrorCode.NO_ADS;
        for (LorlevikErrorCode error : mLoadErrors) {
            if (error != LorlevikErrorCode.NO_ADS) code = LorlevikErrorCode.LOAD_FAILED;
        }
        if (mListener != null) mListener.onFailedToLoad(mGroupId, mUnitId, code);
    }

    /**
     * Shows the loaded ad, which is then used up; with none loaded, reports onFailedToPlay.
     */
    public void show() {
        Activity activity = mActivity.get();
        if (!isAdLoaded() || activity == null) {
            if (mListener != null) mListener.onFailedToPlay(mGroupId, mUnitId, LorlevikErrorCode.VIDEO_PLAY_FAILED);
            return;
        }
        mShowing = mLoaded;
        mLoaded = null;
        mShowing.show(activity);
    }

    private final LorlevikRewardedVideoCustomEvent.Listener mRelay = new LorlevikRewardedVideoCustomEvent.Listener() {
        @Override
        public void onLoaded(LorlevikRewardedVideoCustomEvent customEvent) {
            if (!mLoading.remove(customEvent)) return;
            // The first adapter to load is the one shown; the others are left unused.
            if (mLoaded != null) return;
            mLoaded = customEvent;
            mLoading.clear();
            if (mListener != null) mListener.onLoaded(mGroupId, mUnitId);
        }

        @Override
        public void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode code, String reason) {
            failedWhileLoading(customEvent, code);
        }

        @Override
        public void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode code, String reason) {
            if (customEvent == mShowing) {
                mShowing = null;
                if (mListener != null) mListener.onFailedToPlay(mGroupId, mUnitId, code);
            } else {
                failedWhileLoading(customEvent, LorlevikErrorCode.LOAD_FAILED);
            }
        }

        private void failedWhileLoading(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode code) {
            if (customEvent == mLoaded) mLoaded = null;
            if (!mLoading.remove(customEvent)) return;
            mLoadErrors.add(code);
            if (mLoading.isEmpty() && mLoaded == null) reportLoadFailure();
        }

        @Override
        public void onOpened(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent == mShowing && mListener != null) mListener.onOpened(mGroupId, mUnitId);
        }

        @Override
        public void onStarted(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent == mShowing && mListener != null) mListener.onStarted(mGroupId, mUnitId);
        }

        @Override
        public void onShouldReward(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent == mShowing && mListener != null) mListener.onShouldReward(mGroupId, mUnitId);
        }

        @Override
        public void onClicked(LorlevikRewardedVideoCustomEvent customEvent) {
            // The core's listener has no click event.
        }

        @Override
        public void onClosed(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent != mShowing) return;
            mShowing = null;
            if (mListener != null) mListener.onClosed(mGroupId, mUnitId);
        }
    };
}
