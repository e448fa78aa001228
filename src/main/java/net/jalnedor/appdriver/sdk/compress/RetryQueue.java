/*
 * Sends queued requests one at a time on the thread that runs it and keeps what was not sent. Each
 * head request goes through RequestTask, then to handleResult together with this queue, and is
 * removed only after that. Any failure stops the run and saves the head and everything behind it
 * through PrefStore.saveQueue, for a later restoreQueue. If url is set when the queue drains,
 * BrowserOpenTask opens it on the main thread.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public final class RetryQueue implements Runnable {
    public final Queue requestQueue;
    public String url;
    final WeakReference<Context> contextRef;

public RetryQueue(Context ctx, List requests) {
    contextRef = new WeakReference<>(ctx);
    if (requests != null) {
        requestQueue = new LinkedList(requests);
        } else {
        requestQueue = new LinkedList();
        }
    }

public final void addRequest(AbstractRequest newRequest) {
    requestQueue.add(newRequest);
    }

public final void run() {
    String msg = "SDK internal error";
    Log.i("appdriver-log", "Communication Start");
    PrefStore prefStore = null;
    try {
        prefStore = new PrefStore(contextRef.get());
        // With the super switch off, nothing is sent and the requests are not saved either.
        if (SdkSettings.getInstance(contextRef.get()).isSuperSwitchOn()) {
            while (!requestQueue.isEmpty()) {
                AbstractRequest currentRequest = (AbstractRequest) requestQueue.peek();
                try {
                    // The redirect url known so far is copied onto each request before it is sent.
                    currentRequest.redirectUrl = url;
                    ResponseStatus responseStatus = new RequestTask(contextRef.get(), currentRequest).send();
                    currentRequest.handleResult(contextRef.get(), responseStatus, this);
                    // Removed only after handleResult returns, so a failed request is still at the
                    // head when the queue is saved.
                    requestQueue.poll();
                } catch (Exception e) {
                    Log.e("appdriver-log", "queue task exception", e);
                    throw new SdkException("queue task exception");
                }
            }
            if (url != null) {
                new Handler(Looper.getMainLooper()).post(new BrowserOpenTask(this));
            }
        }
        Log.i("appdriver-log", "Communication End");
    } catch (SdkException e) {
        if (prefStore != null) {
            prefStore.saveQueue(requestQueue);
            }
        msg = "Communication aborted";
        Log.e("appdriver-log", msg);
    } catch (Throwable e) {
        if (prefStore != null) {
            prefStore.saveQueue(requestQueue);
        }
        Log.e("appdriver-log", "SDK internal error", e);
    }
}
}
