/*
 * Tracks the current page index over parallel lists of pages and loaders, and publishes each index
 * change to subscribers. setContents or insert fills both lists and sets the page count, stored as
 * max, which is total minus one. A max below zero means the count is unknown, so valid and hasNext
 * then accept any nonnegative index.
 */
package jp.co.cyrevel.man.ga.comic

import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ComicPageMgr {

    private val subject: PublishSubject<Int> = PublishSubject.create()
    private var contents: MutableList<ComicBookPage>? = null
    private var pageLoaders: MutableList<PageLoader>? = null
    var preloadRange = 10

    val observable: Observable<Int>
        get() = subject

    /**
     * Every assignment emits, including same-value ones and clear's reset to 0.
     */
    var index = 0
        set(value) {
            field = value
            subject.onNext(field)
        }
    var max = -1
    var total: Int
        get() = max + 1
        set(value) {
            max = value - 1
        }

    fun setContents(contents: List<ComicBookPage>) {
        total = contents.size
        this.contents = contents.toMutableList()
        pageLoaders = contents.map { PageLoader(it) }.toMutableList()
    }

    fun insert(page: ComicBookPage) {
        total++
        this.contents?.add(page.index, page)
        pageLoaders?.add(page.index, PageLoader(page))
    }

    fun clear() {
        index = 0
        max = -1
        pageLoaders = null
        contents = null
    }

    fun valid(index: Int): Boolean {
        return (index >= 0 && (index <= max || max < 0))
    }

    /**
     * With max 9, index 12 gives 3, index -2 gives -2 and index 5 gives 0.
     */
    fun validOffsets(index: Int): Int {
        // x < 0 -> x
        // x valid -> 0
        // x > max -> x - max
        return if (valid(index)) {
            0
        } else if (index < 0) {
            index
        } else {
            index - max
        }
    }

    fun getPage(index: Int): ComicBookPage? {
        return contents?.get(index)
    }

    fun getPage(): ComicBookPage? {
        return getPage(index)
    }

    fun getLoader(index: Int): PageLoader? {
        return pageLoaders?.get(index)
    }

    /**
     * With index 3 and range 2, the loaders at 1 to 5 that pass valid are asked to preload.
     */
    fun preload(fragment: Fragment, range: Int? = null) {
        val r = range ?: preloadRange
        ((index - r)..(index + r)).filter(::valid).forEach { i ->
            getLoader(i)?.preload(fragment)
        }
    }

    operator fun next() {
        if (hasNext()) {
            index++
        }
    }

    fun prev() {
        if (hasPrev()) {
            index--
        }
    }

    operator fun hasNext(): Boolean {
        return index < max || max < 0
    }

    fun hasPrev(): Boolean {
        return index > 0
    }

    /**
     * Empties both lists but keeps index and max, unlike clear.
     */
    fun destroy() {
        contents?.clear()
        pageLoaders?.clear()
    }
}
