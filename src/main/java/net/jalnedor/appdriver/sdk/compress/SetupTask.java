/*
 * Background part of AdaCore.initialize. It refreshes the remote settings and advertising id and
 * stops if the mode is 0. Otherwise it saves the deep-link query parameters from the launching
 * activity's intent and queues one achieve request per set mode bit on a second executor. The
 * stored "click_id" and "advertisement" are what AdaCore.multiAchieve later needs.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SetupTask implements Runnable {
    private Activity activity;
    private Context appContext;
    private AdaCore owner;

SetupTask(AdaCore instance, Context ctx, Activity act) {
    owner = instance;
    appContext = ctx;
    activity = act;
}

public final void run() {
    String msg = "AppDriver SDK setup failed";

    try {
        Log.i("appdriver-log", "AppDriver SDK setup start");
        SdkSettings settings = SdkSettings.getInstance(appContext);
        settings.runSuperSwitch();
        settings.fetchAdvertisingId();
        // Mode 0 ends setup quietly: no link data is stored and nothing is sent.
        if (settings.mode == 0) {
            return;
        }
        Intent intent = this.activity.getIntent();
        Uri targetUri = intent.getData();
        if (targetUri != null) {
            PrefStore store = new PrefStore(this.activity);
            store.putString("click_id",
                    targetUri.getQueryParameter("click_id"));
            // The link's "cookie_identifier" parameter is stored under the key "identifier".
            store.putString("identifier",
                    targetUri.getQueryParameter("cookie_identifier"));
            store.putString("user", targetUri.getQueryParameter("user"));
            store.putString("advertisement",
                    targetUri.getQueryParameter("advertisement"));
        }

        QueueProvider queueProvider = new QueueProvider(appContext);

        Context context = queueProvider.contextRef.get();
        if (context != null) {
            RetryQueue queue = queueProvider.createRetryQueue(context);

            SdkSettings settings2 = SdkSettings.getInstance(context);
            int mode = settings2.mode;

            // Only a negative mode can reach this warning, since mode 0 already returned above.
            if (mode <= 0) {
                msg = "can not execute under indicated mode";
                Log.w("appdriver-log", msg);
            } else {

                // Example: mode 3 queues GyroAchieveRequest, then AchieveRequest; mode 2 queues
                // only GyroAchieveRequest.
                if ((mode & 2) == 2) {
                    queue.addRequest(new GyroAchieveRequest());
                }
                if ((mode & 1) == 1) {
                    queue.addRequest(new AchieveRequest());
                }
                // The queue gets its own executor, so this setup thread can finish without waiting
                // for the network.
                ExecutorService es = Executors.newSingleThreadExecutor();
                es.execute(queue);
                es.shutdown();
            }
        }

        Log.i("appdriver-log", "AppDriver SDK setup end");
    } catch (SdkException e) {
        Log.e("appdriver-log", msg, e);
    } catch (Throwable e) {
        msg = "AppDriver SDK internal error";
        Log.e("appdriver-log", msg, e);
    }
}
}
