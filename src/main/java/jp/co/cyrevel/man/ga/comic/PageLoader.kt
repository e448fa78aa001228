/*
 * Loads one comic page's bitmap and caches it in response so later requests reuse it. All download
 * and preload overloads pass their component to downloadFor. Preload also uses the downloading
 * flag, so it starts a background fetch only when none is running and nothing is cached.
 */
package jp.co.cyrevel.man.ga.comic

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import me.syrara.app.support.weak

class PageLoader(val page: ComicBookPage) {

    internal var downloading: Boolean = false
    internal var response: Bitmap? by weak()

    fun download(fragment: Fragment) = downloadFor(fragment)

    fun download(context: Context) = downloadFor(context)

    fun download(view: View) = downloadFor(view)

    /**
     * The Observable is cold, so this block runs again on each subscription and checks the cache
     * at subscribe time, not when it is built.
     */
    private fun downloadFor(component: Any) = Observable.create<Bitmap> { observer ->
        // Serve the cached bitmap while it is still held.
        response?.let {
            observer.onNext(it)
            observer.onComplete()
            return@create
        }
        // take(1) caches and forwards only the first bitmap, then ends the stream. Both success
        // and error reset downloading.
        downloadBy(page, component)
            .take(1)
            .subscribeBy(onNext = {
                response = it
                downloading = false
                observer.onNext(it)
            }, onComplete = {
                observer.onComplete()
            }, onError = {
                downloading = false
                observer.onError(it)
            })
    }

    fun preload(view: View) = preloadBy(view)

    fun preload(fragment: Fragment) = preloadBy(fragment)

    fun preload(context: Context) = preloadBy(context)

    private fun preloadBy(component: Any) {
        if (downloading) return
        if (response != null) return
        downloading = true
        // Errors are ignored here, but the bitmap still reaches response through downloadFor's
        // onNext.
        downloadFor(component).subscribeBy(onError = {})
    }
}
