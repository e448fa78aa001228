/*
 * Opens the URL held by a RetryQueue in whatever app handles ACTION_VIEW; RetryQueue posts it to
 * the main thread when a run ends with its url set.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Intent;
import android.net.Uri;

final class BrowserOpenTask implements Runnable {
    private RetryQueue runner;

BrowserOpenTask(RetryQueue retryQueue) {
    runner = retryQueue;
}

public final void run() {
    Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(this.runner.url));
    // NEW_TASK is needed because the held context may be an application context rather than an
    // activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (this.runner.contextRef.get() != null) {
        this.runner.contextRef.get().startActivity(intent);
    }
}
}
