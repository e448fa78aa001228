/*
 * Background half of opening a wall. Run on an executor by AdaCore.launch, it refreshes the remote
 * settings and advertising id while the id is still missing. It then posts a RewardTask to the
 * main looper, which starts the reward activity with the stored bundle. An exception during the
 * refresh skips the post, so no activity opens.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class OfferWallTask implements Runnable {
    final Activity activity;
    final Bundle bundle;

OfferWallTask(AdaCore adaCore, Activity activity, Bundle bundle) {
    this.activity = activity;
    this.bundle = bundle;
}

public final void run() {
    String msg = "AppDriver SDK reward failed!";
    try {
        Log.i("appdriver-log", "AppDriver SDK open OfferWall start");
        SdkSettings settings = SdkSettings.getInstance(activity);
        if (settings.advertisingId == null) {
            settings.runSuperSwitch();
            settings.fetchAdvertisingId();
        }
        new Handler(Looper.getMainLooper()).post( new RewardTask(this,
                settings));
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}
}
