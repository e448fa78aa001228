/*
 * Bridges web view callbacks to a weakly held fragment and its activity. Page start, progress and
 * finish each push a LoadStatus into the fragment's webViewObservable, and progress is also
 * emitted as a fraction on loadProcessObservable. Navigation requests are not loaded by the web
 * view directly: they pass through a lazily built UrlDecidedChainController, and any resulting URI
 * is loaded through the fragment. File chooser requests go to the hosting BaseActivity, and the
 * session cookie is handed to AccountMgr after each page finishes.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.base.BaseActivity
import jp.co.cyrevel.man.ga.lib.AccountMgr
import me.syrara.app.support.BASE_URL
import me.syrara.app.support.errorlog
import me.syrara.app.support.tryOrNull
import me.syrara.app.support.trace
import me.syrara.app.support.unwrap
import me.syrara.app.support.weak
import me.syrara.app.webcore.WebCoreClient
import me.syrara.app.webcore.WebCoreProvider

class BaseWebViewClient(provider: WebCoreProvider, context: Context, fragment: BaseWebViewFragment) : WebCoreClient(provider) {
    private var _prev = 0
    /**
     * Weak reference, so the fragment may already be gone; every use goes through ?. and does
     * nothing in that case.
     */
    internal val fragment: BaseWebViewFragment? by weak(fragment)
    val context: Context? by weak(context)
    private var needClearHistory: Boolean = false
    /**
     * Emits progress as a fraction from 0 to 1, for example 45 becomes 0.45. It is exposed only as
     * an Observable, so outside code can subscribe but cannot emit.
     */
    private val loadProcessSubject = PublishSubject.create<Float>()
    val loadProcessObservable: Observable<Float> get() = loadProcessSubject

    /**
     * Only sets a flag. The clear happens once, at the next doUpdateVisitedHistory, after that
     * navigation has been recorded.
     */
    fun clearHistory() {
        needClearHistory = true
    }

    override fun doUpdateVisitedHistory(view: WebCoreProvider?, url: String?, isReload: Boolean) {
        if (needClearHistory) {
            needClearHistory = false
            view?.clearHistory()
        }
    }

    /**
     * When unwrap yields null, for example when there are no params or the host is not a
     * BaseActivity, this returns false and no chooser is shown.
     */
    override fun onShowFileChooser(view: WebCoreProvider?,
                                   filePathCallback: ValueCallback<Array<Uri>>?,
                                   fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        return fileChooserParams?.createIntent().unwrap(view?.view?.context as? BaseActivity) { intent, act ->
            // Deliver the picked files (or null on any other result) back to the web page
            act.activityResultObservable.take(1).filter {
                return@filter when( it.requestCode ) {
                    17 -> true
                    else -> {
                        filePathCallback?.onReceiveValue(null)
                        false
                    }
                }
            }.map {
                // parseResult turns the result code and data into the picked URIs, or null if the
                // pick was cancelled.
                filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
            }.subscribe()
            act.startActivityForResult(intent, 17)
            return@unwrap true
        } ?: false
    }

    override fun onPageFinished(view: WebCoreProvider?, url: String?) {
        CookieManager.getInstance().run {
            // Flushes cookies before reading them back.
            flush()
            try {
                // Pass the session id cookie on to the account manager
                getCookie(BASE_URL)?.split(";")?.forEach {
                    it.trim().split("=").run {
                        if ("sessionid" == get(0)) {
                            trace(get(0))
                            AccountMgr.syncSession(get(1))
                        }
                    }
                }
            } catch (e: Exception) {
                errorlog(e)
            }
        }
        // The cast means a LoadStatus is published only when webViewObservable really is a
        // PublishSubject; otherwise nothing is published.
        fragment?.finishedLoading()
        (fragment?.webViewObservable as? PublishSubject<BaseWebViewFragment.LoadStatus>)?.onNext(
            BaseWebViewFragment.LoadStatus(BaseWebViewFragment.Status.LOADED, url))
    }

    override fun onPageStarted(view: WebCoreProvider?, url: String?, favicon: Bitmap?) {
        fragment?.updateNavigationIcon()
        (fragment?.webViewObservable as? PublishSubject<BaseWebViewFragment.LoadStatus>)?.onNext(
            BaseWebViewFragment.LoadStatus(BaseWebViewFragment.Status.START_LOAD, url)
        )
    }

    override fun shouldOverrideUrlLoading(view: WebCoreProvider?, url: String?): Boolean {
        // A string that fails to parse becomes null, so the shared overload returns false and the
        // web view handles the URL itself.
        return shouldOverrideUrlLoading(view, tryOrNull { Uri.parse(url) })
    }

    override fun shouldOverrideUrlLoading(view: WebCoreProvider?, request: WebResourceRequest?): Boolean {
        return shouldOverrideUrlLoading(view, request?.url)
    }

    private fun shouldOverrideUrlLoading(view: WebCoreProvider?, url: Uri?): Boolean {
        // Touch input is blocked during navigation. It is re-enabled after 1000 ms, or sooner once
        // a new URI is loaded or progress is reported.
        view?.let {
            it.disableOnTouchEvent()
            it.view.postDelayed({ it.enableOnTouchEvent() }, 1000)
        }
        fragment?.isFirst = false
        fragment?.ui?.swipeView?.isRefreshing = true

        // Past this check the method returns true, so the web view never loads the URL itself. Any
        // load goes through fragment.loadUrl.
        if (view == null || url == null) return false
        var newUri: Uri? = null
        try {
            newUri = processForUrl(url)
        } catch (e: UriChain.Canceled) {
            fragment?.ui?.swipeView?.isRefreshing = false
        }
        newUri?.run {
            this@BaseWebViewClient.fragment?.loadUrl(toString())
            view.enableOnTouchEvent()
        }
        return true
    }

    @Deprecated(message = "not used")
    private fun takeSnapshot(): Bitmap? {
        fragment?.ui?.imageView?.let { iv ->
            if (iv.getTag(R.id.tagImageStatus) == true) return null
            iv.setTag(R.id.tagImageStatus, true)
            fragment?.ui?.swipeView?.apply {
                isDrawingCacheEnabled = true
                return drawingCache
            }
        }
        return null
    }

    fun getChain(url: Uri): UriChain {
        // The controller is created on first use, with whatever context and fragment the weak
        // references still hold at that moment.
        return decisionChain(url)
    }

    private fun processForUrl(url: Uri): Uri? {
        return getChain(url).build()
    }

    override fun onProgressChanged(view: WebCoreProvider?, newProgress: Int) {
        trace(newProgress)
        view?.enableOnTouchEvent()
        loadProcessSubject.onNext(newProgress.toFloat() / 100.0f)
        fragment?.updateNavigationIcon()
        // Publishes LOADED at 100 and LOADING at any other value. Both use the fragment's current
        // url, not a url from the callback.
        update(newProgress)
    }

    private val decisionChain by lazy {
        UrlDecidedChainController(context, fragment)
    }

    companion object {
        var ignorePath: List<String> = listOf(
                "/payment/ticket/consume",
                "/payment/coin/consume"
        )

        var whitePath: List<String> = listOf(
                "/book/title/"
        )

        var whiteHostList = listOf<String>()
    }

    private fun update(progress: Int) {
        if (progress == 100)
            (fragment?.webViewObservable as? PublishSubject<BaseWebViewFragment.LoadStatus>)?.onNext(
                BaseWebViewFragment.LoadStatus(BaseWebViewFragment.Status.LOADED, fragment?.url)
            )
        else
            (fragment?.webViewObservable as? PublishSubject<BaseWebViewFragment.LoadStatus>)?.onNext(
                BaseWebViewFragment.LoadStatus(BaseWebViewFragment.Status.LOADING, fragment?.url)
            )
    }
}
