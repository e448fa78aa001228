/*
 * Counts comic pages read for the first time and reports the batched count to a read-history API.
 * Each page key is remembered in shared preferences, so revisits are not counted again. A report
 * goes out once ten new pages accumulate, or when start runs with a pending count, and only a
 * successful report resets the counter.
 */
package jp.co.cyrevel.man.ga.comic

import android.content.Context
import io.reactivex.rxkotlin.subscribeBy
import jp.co.cyrevel.man.ga.APP
import me.syrara.app.support.API
import me.syrara.app.support.disposeByObserver
import me.syrara.app.support.enqueue
import me.syrara.app.support.weak

object HistoryUtil {

    /**
     * 閲覧履歴
     */
    private val db = APP.getSharedPreferences("TABLE_PAGE_LOAD", Context.MODE_PRIVATE)


    /**
     * 閲覧計算数
     */
    private var count = 0

    /**
     * 閲覧したマンガメタ情報
     */

    var meta: ComicViewerMeta? by weak()


    /**
     * Sends the pending read count if any pages have been counted.
     */
    fun start() {
        if (0 != count)
            meta
                    ?.let { send(it) }
        else
            count = 0
    }

    fun read(index: Int, meta: ComicViewerMeta) {
        this.meta = meta
        val id = id(index, meta)

        // Only a page key not yet stored raises the count, so reopening a page adds nothing, and
        // the stored flag outlives the app process.
        if (db.getBoolean(id, false).not()) {
            db.edit().putBoolean(id, true)
                    .apply()
            count++
        }

        check(meta)
    }

    private fun check(meta: ComicViewerMeta) {
        // The tenth unseen page counted since the last successful report triggers a send.
        if (10 <= count)
            send(meta)
    }


    fun send(meta: ComicViewerMeta) {
        // Free titles report to the free-history endpoint and others to the regular one, with
        // identical arguments.
        val api = API::getReadHistory.let {
            if (meta.free)
                API::getFreeReadHistory
            else
                it
        }

        val task = api(meta.storyNum, meta.titleCode, meta.volumeId, meta.pageNum, count, -1)

        // The counter is cleared only on success, so after a failed report the pages carry over
        // into the next send.
        task.enqueue()
                .subscribeBy(onError = {
                    // kept for the next request
                }) { count = 0 }
                .disposeByObserver()

    }

    /**
     * For example, title code T1, volume 2, story 3 and index 4 give the key T1/2/3/4.
     */
    fun id(index: Int, meta: ComicViewerMeta): String {
        return "${meta.titleCode}/${meta.volumeId}/${meta.storyNum}/${index}"
    }


}
