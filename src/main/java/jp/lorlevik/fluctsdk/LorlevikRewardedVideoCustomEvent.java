package jp.lorlevik.fluctsdk;

import android.app.Activity;

import java.util.Map;

/**
 * One ad network's rewarded video as the core drives it: the mediation adapters extend this and
 * report their network's events to {@link Listener}.
 */
public abstract class LorlevikRewardedVideoCustomEvent {

    public enum AdnetworkStatus {
        LOADING,
        LOADED,
        NOT_DISPLAYABLE
    }

    public interface Listener {
        void onLoaded(LorlevikRewardedVideoCustomEvent customEvent);

        void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode code, String reason);

        void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode code, String reason);

        void onOpened(LorlevikRewardedVideoCustomEvent customEvent);

        void onStarted(LorlevikRewardedVideoCustomEvent customEvent);

        void onShouldReward(LorlevikRewardedVideoCustomEvent customEvent);

        void onClicked(LorlevikRewardedVideoCustomEvent customEvent);

        void onClosed(LorlevikRewardedVideoCustomEvent customEvent);
    }

    protected AdnetworkStatus mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
    protected final Listener mListener;
    protected final Boolean mTestMode;
    protected final Boolean mDebugMode;

    public LorlevikRewardedVideoCustomEvent(Map<String, String> serviceParam, Boolean testMode,
                                            Boolean debugMode, Listener listener,
                                            LorlevikAdRequestTargeting targeting) {
        this.mTestMode = testMode;
        this.mDebugMode = debugMode;
        this.mListener = listener;
    }

    public abstract void load(Map<String, String> serviceParam, Activity activity);

    public abstract void show(Activity activity);

    public abstract AdnetworkStatus loadStatus();

    public abstract String getName();

    public abstract String getSdkVersion();
}
