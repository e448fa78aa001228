/*
 * Property delegate that fetches one setting from an observable, stores it under key in the
 * TABLE_REMOTE_CONFIG preferences, and reads it back with value as the default. The subscription
 * starts at construction and disposes itself after the first stored item, so later emissions are
 * ignored. Until an item arrives, or if all five retries fail, reads return an earlier stored
 * value or value.
 */
package me.syrara.app.support

import android.content.Context.MODE_PRIVATE
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlin.reflect.KProperty

class RemoteSettingDelegate<out T : Any>(observable: Observable<T>,
                                         private val key: String,
                                         private val value: T,
                                         private val sep: String = "{%SEP%}") {

    private val sp by lazy { appContext.getSharedPreferences("TABLE_REMOTE_CONFIG", MODE_PRIVATE) }
    private var disposable: Disposable? = null

    init {
        disposable = observable.retry(5).enqueue().subscribeBy(
            onNext = { it ->
                sp.edit().apply {
                    when (it) {
                        is Int -> putInt(key, it)
                        is Boolean -> putBoolean(key, it)
                        is Float -> putFloat(key, it)
                        is Long -> putLong(key, it)
                        is String -> putString(key, it)
                        is List<*> -> putString(key, it.joinToString(sep))
                        else -> putString(key, it.toString())
                    }
                }.apply()
                disposable?.dispose()
                disposable = null
            }
        )
    }

    /**
     * The default's runtime type chooses the getter. Lists are stored as joined strings and split
     * on read, so ["a","b"] is stored as "a{%SEP%}b" and reads back as [a, b].
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = when (value) {
        is Int -> sp.getInt(key, value)
        is Boolean -> sp.getBoolean(key, value)
        is Float -> sp.getFloat(key, value)
        is Long -> sp.getLong(key, value)
        is String -> sp.getString(key, value)
        is List<*> -> sp.getString(key, value.joinToString(sep))?.split(sep)
        else -> null
    } as? T ?: value
}
