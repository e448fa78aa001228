/*
 * Property delegate that keeps its value only through a weak reference.
 */
package me.syrara.app.support

import java.lang.ref.WeakReference

import kotlin.reflect.KProperty

class WeakRefHolder<T>(private var value: WeakReference<T?>) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = value.get()
    /**
     * Each assignment wraps the value in a fresh WeakReference.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        this.value = WeakReference(value)
    }
}
