package io.repro.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id on a thread of its own (the client blocks and refuses the main
 * thread). The callback runs only when an id was read and the user allows ad tracking.
 */
final class AdvertisingIdFetcher {

    interface Callback {
        void onFetched(String advertisingId);
    }

    static void fetch(final Context context, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                        callback.onFetched(info.getId());
                    }
                } catch (Exception e) {
                    Logger.logWarningWithError("Couldn't get the advertising id", e);
                }
            }
        }, "io.repro.android.AdvertisingIdFetcher").start();
    }
}
