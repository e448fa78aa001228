/*
 * Stand-in for maio's MaioAds (maio SDK, not served), with no network. init makes every zone of
 * the media ready at once (canShow answers true for any zone once initialised) and, as maio does
 * for the zones its server lists for the media, announces each zone named in the system property
 * jp.maio.sdk.android.zones (comma-separated) with onChangedCanShow(zone, true). show plays the
 * zone's video through at once, calling open, started, finished and closed, in that order; the
 * zone stays ready. The viewer watches to the end unless a test makes it skip (TestMaio). Callbacks go to the one global listener (the last one set by init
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
    /** The viewer skips the video (set by tests only). */
    static boolean skip;

    private MaioAds() {
    }

    public static void setAdTestMode(boolean testMode) {
    }

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
        sMediaId = mediaId;
        sListener = listener;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sListener == null) return;
                sListener.onInitialized();
                for (String zone : System.getProperty("jp.maio.sdk.android.zones", "").split(",")) {
                    if (!zone.trim().isEmpty()) sListener.onChangedCanShow(zone.trim(), true);
                }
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
                listener.onFinishedAd(skip ? VIDEO_SECONDS / 3 : VIDEO_SECONDS, skip, VIDEO_SECONDS, zoneId);
                listener.onClosedAd(zoneId);
            }
        });
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
