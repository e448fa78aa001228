/*
 * Disposable comic renderer contract: it builds its view, updates from metadata, the page manager
 * and the response, signals the last page, and forwards user actions.
 */
package jp.co.cyrevel.man.ga.comic

import android.view.View
import android.view.ViewGroup
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import me.syrara.app.support.BookViewerResponse

interface ComicProcessor: Disposable {
    fun createView(container: ViewGroup): View
    fun update(meta: ComicViewerMeta, pageMgr: ComicPageMgr, rawData: BookViewerResponse)
    val showLastPageObservable: Observable<Unit>
    fun registerActionResponder(response: ComicActionResponder)
}
