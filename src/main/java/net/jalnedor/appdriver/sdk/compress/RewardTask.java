/*
 * Main-thread step after OfferWallTask. If the super switch is still on, it starts
 * ADARewardActivity with the wall bundle and ADAService.REWARD_ACTIVITY_REQUEST_CODE, so the
 * result returns to the calling activity's onActivityResult; otherwise it only logs.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Intent;
import android.util.Log;

import net.jalnedor.appdriver.sdk.ADARewardActivity;
import net.jalnedor.appdriver.sdk.ADAService;

final class RewardTask implements Runnable {
    private OfferWallTask offerWallTask;
    private SdkSettings settings;

RewardTask(OfferWallTask task, SdkSettings settings) {
    offerWallTask = task;
    this.settings = settings;
}

public final void run() {
    String msg;

    if (settings.isSuperSwitchOn()) {
        Intent intent = new Intent(offerWallTask.activity,
                ADARewardActivity.class);
        intent.putExtras(offerWallTask.bundle);
        offerWallTask.activity.startActivityForResult(intent,
                ADAService.REWARD_ACTIVITY_REQUEST_CODE);
        msg = "AppDriver SDK reward end";
    } else {
        msg = "AppDriver SDK reward canceled as server unavailable";
    }
    Log.i("appdriver-log", msg);
}
}
