/*
 * An RxJava Consumer of Unit signals that, on each emission, asks the held ComicViewerFragment to
 * jump to its last page.
 */
package jp.co.cyrevel.man.ga.comic

import io.reactivex.functions.Consumer

import me.syrara.app.support.AbstractActivity
import me.syrara.app.support.BookViewerResponse

internal class OpenLastPageOnShow(
        private val ctrl: ComicProcessor,
        private val context: AbstractActivity,
        private val fragment: ComicViewerFragment,
        private val response: BookViewerResponse,
        private val pageMgr: ComicPageMgr
) : Consumer<Unit> {

    override fun accept(t: Unit) {
        fragment.openLastPage()
    }
}
