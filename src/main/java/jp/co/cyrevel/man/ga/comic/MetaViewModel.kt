/*
 * Holds the comic being shown and its fetched page data as LiveData, and init or renew replaces
 * both holders. jumpTo republishes the same comic with a new page number and does nothing before
 * init. Disposal simply drops both references.
 */
package jp.co.cyrevel.man.ga.comic

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import me.syrara.app.support.BookViewerResponse

class MetaViewModel : ViewModel(), Disposable {
    var raw: LiveData<ComicViewerMeta>? = null

    var bookInfoRawData: LiveData<BookViewerResponse>? = null


    fun init(raw: ComicViewerMeta) {
        this.raw = MutableLiveData<ComicViewerMeta>().apply {
            value = raw
        }

        bookInfoRawData = PageMetaRepository.getPages(raw)

    }

    fun renew(raw: ComicViewerMeta) {
        init(raw)
    }

    fun jumpTo(page: Int) {
        (raw as? MutableLiveData)?.run {
            value =
                    raw?.value?.let {
                        ComicViewerMeta(it.titleCode, it.volumeId, it.storyNum, page, it.free)
                    }
        }
    }

    override fun isDisposed(): Boolean {
        // Disposed only when both holders are null, as after dispose or before init.
        return raw == null && bookInfoRawData == null
    }

    override fun dispose() {
        raw = null
        bookInfoRawData = null
    }
}
