/*
 * Stand-in for Unity Ads' UnityAds (Unity Ads 3.x, not served), with no network. initialize makes
 * every placement of the game ready at once (the stand-in knows no placement list, so it
 * announces none with onUnityAdsReady; isReady answers true for any placement once initialised).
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

    /** The stand-in reports no errors. */
    public enum UnityAdsError {
    }

    public enum PlacementState {
        NO_FILL
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static IUnityAdsExtendedListener sListener;
    private static String sGameId;
    private static boolean sDebugMode;
    private static boolean sTestMode;

    private UnityAds() {
    }

    public static boolean isInitialized() {
        return sGameId != null;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsExtendedListener listener,
                                  boolean testMode) {
        sGameId = gameId;
        sListener = listener;
        sTestMode = testMode;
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
