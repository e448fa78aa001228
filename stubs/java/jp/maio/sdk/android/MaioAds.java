/*
 * Stand-in for maio's MaioAds (maio SDK, not served), with no network. init makes every zone of
 * the media ready at once (the stand-in knows no zone list, so it announces no zone with
 * onChangedCanShow; canShow answers true for any zone once initialised). show plays the zone's
 * video through at once, calling open, started, finished (not skipped) and closed, in that
 * order; the zone stays ready. Callbacks go to the one global listener (the last one set by init
 * or setMaioAdsListener), on the main thread.
 */
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MaioAds {
    private static final String SDK_VERSION = "stand-in";
    /** How long the stand-in's video plays, in seconds. */
    private static final int VIDEO_SECONDS = 15;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static MaioAdsListenerInterface sListener;
    private static String sMediaId;
    private static boolean sTestMode;

    private MaioAds() {
    }

    public static void setAdTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
        sMediaId = mediaId;
        sListener = listener;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) sListener.onInitialized();
            }
        });
    }

    public static void setMaioAdsListener(MaioAdsListenerInterface listener) {
        sListener = listener;
    }

    public static boolean canShow(String zoneId) {
        return sMediaId != null;
    }

    public static void show(final String zoneId) {
        final boolean playable = canShow(zoneId);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                MaioAdsListenerInterface listener = sListener;
                if (listener == null) return;
                if (!playable) {
                    listener.onFailed(FailNotificationReason.VIDEO, zoneId);
                    return;
                }
                listener.onOpenAd(zoneId);
                listener.onStartedAd(zoneId);
                listener.onFinishedAd(VIDEO_SECONDS, false, VIDEO_SECONDS, zoneId);
                listener.onClosedAd(zoneId);
            }
        });
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
