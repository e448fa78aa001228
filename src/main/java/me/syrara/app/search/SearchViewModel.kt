/*
 * Sends each typed keyword as a suggestion request and publishes every response through LiveData
 * for the UI to observe, while errors go to errorlog.
 */
package me.syrara.app.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import me.syrara.app.support.API
import me.syrara.app.support.SuggestResponse
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorlog

class SearchViewModel : ViewModel() {
    val suggests: LiveData<SuggestResponse> = MutableLiveData()

    /**
     * Each call starts a new request; the caller keeps the returned Disposable to cancel it.
     */
    fun inputKeyword(keyword: String): Disposable = API
            .getSuggest(keyword)
            .enqueue()
            .subscribeBy(
                    onError = ::errorlog,
                    onNext = { (suggests as? MutableLiveData<SuggestResponse>)?.value = it }
            )
}
