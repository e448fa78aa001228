/*
 * Read-only property delegate that subscribes at construction, resubscribing up to five times on
 * error, and keeps the latest emitted value.
 */
package me.syrara.app.support

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import kotlin.reflect.KProperty

/**
 * Network repository for read only
 */
class NetworkRepoVariable<T : Any>(observable: Observable<T>) {
    internal lateinit var result: T
    private var disposable: Disposable? = null

    init {
        disposable = enqueue(observable.retry(5))
                .subscribeBy(onError = ::errorlog, onNext = { this.result = it })
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        // Returns null until a value arrives. The first read after that disposes the subscription,
        // so later emissions are no longer taken.
        if (::result.isInitialized) {
            disposable?.dispose()
            disposable = null
            return result
        }
        return null
    }
}
