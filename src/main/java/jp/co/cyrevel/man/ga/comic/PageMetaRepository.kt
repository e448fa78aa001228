/*
 * Requests a comic's page metadata and delivers it through LiveData. Each call creates its own
 * LiveData and sends a new request.
 */
package jp.co.cyrevel.man.ga.comic

import androidx.lifecycle.MutableLiveData
import io.reactivex.rxkotlin.subscribeBy
import me.syrara.app.support.BookViewerResponse
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorlog
import me.syrara.app.support.getAPI

internal object PageMetaRepository {

    fun getPages(meta: ComicViewerMeta): MutableLiveData<BookViewerResponse> {
        val data: MutableLiveData<BookViewerResponse> = MutableLiveData()
        getAPI()
            .getBookPages(
                if (meta.free) "" else "s",
                meta.titleCode,
                meta.volumeId,
                meta.storyNum,
                meta.pageNum
            )
            .enqueue()
            .subscribeBy(onNext = {
                data.value = it
            }, onError = {
                errorlog(it)
            })
        // This returns before the request finishes. The value is set only on success; after an
        // error it stays unset and the error is only logged.
        return data
    }

}
