/*
 * Creates a RetryQueue from the queue saved in PrefStore. The queue gets the weakly held context,
 * which is null once that context has been collected.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class QueueProvider
{
    public final WeakReference<Context> contextRef;

    public QueueProvider(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    public RetryQueue createRetryQueue(Context context)
    {
        PrefStore prefStore = new PrefStore(context);

        return new RetryQueue(contextRef.get(), prefStore.restoreQueue());
    }
}
