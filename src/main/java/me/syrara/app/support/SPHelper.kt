/*
 * Stores one SharedPreferences entry per instance, choosing the typed getter or putter from the
 * runtime type of the default or the value. It also works as a property delegate through getValue
 * and setValue.
 */
package me.syrara.app.support

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.reflect.KProperty

class SPHelper<T>(
    private val key: String,
    private val defaultValue: T?,
    table: String = "",
    private val sep: String = "{%SEP%}",
) {
    /**
     * Chosen at construction: a non-blank table opens that private preferences file, otherwise the
     * default preferences are used.
     */
    private val sp: SharedPreferences = if (table.isNotBlank()) appContext.getSharedPreferences(table, Context.MODE_PRIVATE)
    else PreferenceManager.getDefaultSharedPreferences(appContext)

    /**
     * A null defaultValue matches no branch, so reads return null. Lists read back as
     * List<String>, and an empty stored string reads back as an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    fun get(): T? = when (defaultValue) {
        is Int -> sp.getInt(key, defaultValue)
        is Boolean -> sp.getBoolean(key, defaultValue)
        is Float -> sp.getFloat(key, defaultValue)
        is Long -> sp.getLong(key, defaultValue)
        is String -> sp.getString(key, defaultValue)
        is List<*> -> sp.getString(key, defaultValue.joinToString(sep))?.let { if (it.isEmpty()) emptyList<String>() else it.split(sep) }
        else -> null
    } as? T ?: defaultValue

    fun set(value: T?) {
        sp.edit().apply {
            // The branch follows the value's type; for example, listOf("a", "b") is stored as
            // a{%SEP%}b, which get splits back into the list.
            when (value) {
                // Once the key is removed, the next get returns defaultValue.
                null -> remove(key)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                is Long -> putLong(key, value)
                is String -> putString(key, value)
                is List<*> -> putString(key, value.joinToString(sep))
                else -> putString(key, value.toString())
            }
            // Editor.apply commits the change in memory at once and writes it to disk in the
            // background.
            apply()
        }
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = get() ?: defaultValue

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) = set(value)
}
