/*
 * Stand-in for Unity Ads' UnityAds (Unity Ads 3.x, not served), with no network. initialize with
 * a game id that is not a number fails with INVALID_ARGUMENT; else it makes every placement of the
 * game ready at once (isReady answers true for any placement once initialised) and, as Unity Ads
 * does for the placements its server lists for the game, announces each placement named in the
 * system property com.unity3d.ads.placements (comma-separated) with onUnityAdsReady.
 * show plays the placement's video through at once, calling start and finish (completed), in that
 * order; the placement stays ready. Callbacks go to the listener given to initialize, on the main
 * thread.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

public class UnityAds {
    private static final String VERSION = "stand-in";

    public enum FinishState {
        COMPLETED
    }

    /** The stand-in reports only an invalid game id. */
    public enum UnityAdsError {
        INVALID_ARGUMENT
    }

    public enum PlacementState {
        NO_FILL
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static IUnityAdsExtendedListener sListener;
    private static String sGameId;

    private UnityAds() {
    }

    public static boolean isInitialized() {
        return sGameId != null;
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsExtendedListener listener,
                                  boolean testMode) {
        final boolean valid = gameId.matches("[0-9]+");
        sGameId = valid ? gameId : null;
        sListener = listener;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsExtendedListener listener = sListener;
                if (listener == null) return;
                if (!valid) {
                    listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "invalid game id");
                    return;
                }
                for (String placement : System.getProperty("com.unity3d.ads.placements", "").split(",")) {
                    if (!placement.trim().isEmpty()) listener.onUnityAdsReady(placement.trim());
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return isInitialized();
    }

    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) return;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsExtendedListener listener = sListener;
                if (listener == null) return;
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    public static String getVersion() {
        return VERSION;
    }
}
