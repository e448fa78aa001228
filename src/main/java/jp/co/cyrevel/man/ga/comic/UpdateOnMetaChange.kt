/*
 * Handles meta changes by passing each non-null ComicViewerMeta, together with the held page
 * manager and viewer response, to ComicProcessor.update.
 */
package jp.co.cyrevel.man.ga.comic

import me.syrara.app.support.AbstractActivity
import me.syrara.app.support.BookViewerResponse

internal class UpdateOnMetaChange(
        private val ctrl: ComicProcessor,
        private val context: AbstractActivity,
        private val fragment: ComicViewerFragment,
        private val response: BookViewerResponse,
        private val pageMgr: ComicPageMgr
) : Function1<ComicViewerMeta?, Unit> {

    override fun invoke(meta: ComicViewerMeta?) {
        // A null meta is skipped, so no update call happens for it.
        meta?.let {
            ctrl.update(it, pageMgr, response)
        }
    }
}
