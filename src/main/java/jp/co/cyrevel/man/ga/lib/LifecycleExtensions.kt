package jp.co.cyrevel.man.ga.lib

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.Disposable
import me.syrara.app.support.DisposeBagPlugins
import me.syrara.app.support.errorlog

/**
 * Ties an Rx Disposable to a lifecycle so it is disposed when the owner reaches the chosen event,
 * which defaults to the DisposeBagPlugins setting. Each call registers its own observer. That
 * observer compares the incoming callback with event and, on a match, unregisters itself and
 * disposes. A null owner means there is nothing to wait for, so disposal happens at once.
 */
fun Disposable.disposedWith(owner: LifecycleOwner?, event: Lifecycle.Event = DisposeBagPlugins.defaultLifecycleDisposeEvent) {
    if (owner != null) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {

            // The observer is removed before disposing, so the lifecycle drops its reference and a
            // later callback cannot dispose again.
            fun removeObserverAndDispose(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                dispose()
            }

            // Only ON_PAUSE, ON_STOP and ON_DESTROY are matched by these three callbacks.
            override fun onPause(owner: LifecycleOwner) {
                if (event == Lifecycle.Event.ON_PAUSE) {
                    removeObserverAndDispose(owner)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                if (event == Lifecycle.Event.ON_STOP) {
                    removeObserverAndDispose(owner)
                }
            }

            override fun onDestroy(owner: LifecycleOwner) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeObserverAndDispose(owner)
                }
            }
        })
    } else {
        // The isDisposed guard and the catch make the null-owner path log any exception from
        // dispose instead of throwing it to the caller.
        try {
            if (!isDisposed) {
                dispose()
            }
        } catch (e: Exception) {
            e.errorlog()
        }
    }
}
