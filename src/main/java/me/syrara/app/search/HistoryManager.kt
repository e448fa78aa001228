/*
 * Keeps a search history in private SharedPreferences, one word per entry keyed by the millisecond
 * time it was added. Reads sort entries newest first, and append, remove and clear each emit Unit
 * on observable so listeners can reload list().
 */
package me.syrara.app.search

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.Comparator

class HistoryManager(context: Context) {
    val observable: Observable<Unit> = PublishSubject.create<Unit>()
    private val sp = context.applicationContext.getSharedPreferences("TABLE_SEARCH", Context.MODE_PRIVATE)

    // Keys are timestamps; newest entries come first
    private fun all() = sp.all.toSortedMap(Comparator<String> { o1, o2 ->
        when {
            // Keys are compared as numbers, not strings, so every key must parse as a Long or
            // sorting throws.
            java.lang.Long.parseLong(o1) > java.lang.Long.parseLong(o2) -> -1
            java.lang.Long.parseLong(o1) == java.lang.Long.parseLong(o2) -> 0
            else -> 1
        }
    })

    val size : Int
        get() = sp.all.size

    fun list() = all().values.map { it.toString() }

    /**
     * Two appends in the same millisecond share a key, so the later word replaces the earlier one.
     */
    fun append(word: String) = sp.edit().putString(System.currentTimeMillis().toString(), word).apply().let {
        (observable as? PublishSubject<Unit>)?.onNext(Unit)
    }

    /**
     * The index counts in the same newest-first order as list(); an index out of range throws
     * before anything is removed.
     */
    fun remove(index: Int) = all().toList()[index].also { sp.edit().remove(it.first).apply() }.let {
        (observable as? PublishSubject<Unit>)?.onNext(Unit)
    }

    fun clear() = sp.edit().clear().apply().let {
        (observable as? PublishSubject<Unit>)?.onNext(Unit)
    }
}
