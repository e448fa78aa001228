package me.syrara.app.support

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object DisposeBagPlugins {
    /**
     * The lifecycle event on which a DisposeBag (and disposedWith) disposes when none is given.
     */
    var defaultLifecycleDisposeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
}

/**
 * Holds subscriptions and disposes them all when [owner] reaches [event] (ON_PAUSE, ON_STOP or
 * ON_DESTROY), or when dispose() is called. A subscription added after that is disposed at once.
 */
class DisposeBag(
    owner: LifecycleOwner,
    private val event: Lifecycle.Event = DisposeBagPlugins.defaultLifecycleDisposeEvent
) : Disposable, DefaultLifecycleObserver {

    private val disposables = CompositeDisposable()

    init {
        owner.lifecycle.addObserver(this)
    }

    fun add(disposable: Disposable) = disposables.add(disposable)

    override fun isDisposed() = disposables.isDisposed

    override fun dispose() = disposables.dispose()

    override fun onPause(owner: LifecycleOwner) = disposeOn(Lifecycle.Event.ON_PAUSE, owner)

    override fun onStop(owner: LifecycleOwner) = disposeOn(Lifecycle.Event.ON_STOP, owner)

    override fun onDestroy(owner: LifecycleOwner) = disposeOn(Lifecycle.Event.ON_DESTROY, owner)

    private fun disposeOn(reached: Lifecycle.Event, owner: LifecycleOwner) {
        if (reached != event) return
        owner.lifecycle.removeObserver(this)
        dispose()
    }
}

fun Disposable.disposedBy(disposeBag: DisposeBag) {
    disposeBag.add(this)
}
