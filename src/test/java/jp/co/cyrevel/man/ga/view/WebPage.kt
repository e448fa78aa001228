package jp.co.cyrevel.man.ga.view

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import jp.co.cyrevel.man.ga.lib.idle
import jp.co.cyrevel.man.ga.lib.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LoopbackApp

/** The site's pages on the stand-in API server the app starts against. */
internal val site get() = LoopbackApp.server().baseUrl() + "mobileapp/android/"

/** Waits for work of other threads (API calls, SDK tasks), running what they post to the main looper. */
internal fun await(done: () -> Boolean) = waitUntil("work of other threads", 10_000, done)

/**
 * A web page in CommonActivity, opened as the app opens one (a bundle of [type] with ARG_URL),
 * whose WebView is driven as a page drives it: links go through its WebViewClient.
 */
internal class WebPage(url: String, type: String = "WEB_VIEW", init: Bundle.() -> Unit = {}) {
    val controller = Robolectric.buildActivity(CommonActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CommonActivity::class.java)
                    .putExtras(BaseWebViewFragment.createBundle(url).apply { putString("ARG_TYPE", type); init() }))
            .setup()
    val activity: CommonActivity get() = controller.get()
    val fragment get() = activity.supportFragmentManager.fragments.filterIsInstance<BaseWebViewFragment>().single()
    val webView get() = fragment.webView.view as WebView
    val shadow get() = shadowOf(webView)

    init {
        idle()
    }

    /** The page follows a link to [url] (or its script sets location); true: the WebView does not go there itself. */
    fun click(url: String): Boolean = shadow.webViewClient.shouldOverrideUrlLoading(webView, url).also { idle() }

    /** The WebView arrives at the page last asked for. */
    fun arrive() {
        val url = shadow.lastLoadedUrl
        shadow.pushEntryToHistory(url)
        shadow.webViewClient.onPageStarted(webView, url, null)
        shadow.webChromeClient.onProgressChanged(webView, 100)
        shadow.webViewClient.onPageFinished(webView, url)
        idle()
    }

    /** The next activity the page started, or null. */
    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
