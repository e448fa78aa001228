/*
 * The callback set that the Dsl adapters forward WebView events to. Each callback receives the
 * owning WebCoreProvider in place of the WebView. Subclasses must implement every callback,
 * including both URL-override overloads, because the adapters override all of them.
 */
package me.syrara.app.webcore

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import me.syrara.app.support.weak

abstract class WebCoreClient(view: WebCoreProvider) {
    /**
     * Read through the weak delegate, so callbacks take a nullable provider.
     */
    internal val provider by weak(view)

    abstract fun doUpdateVisitedHistory(
        view: WebCoreProvider?,
        url: String?,
        isReload: Boolean
    )

    abstract fun onPageFinished(view: WebCoreProvider?, url: String?)

    abstract fun onPageStarted(view: WebCoreProvider?, url: String?, favicon: Bitmap?)

    /**
     * Returning true stops the WebView from loading the URL itself, and false lets it proceed.
     */
    abstract fun shouldOverrideUrlLoading(view: WebCoreProvider?, url: String?): Boolean

    @TargetApi(Build.VERSION_CODES.N)
    abstract fun shouldOverrideUrlLoading(view: WebCoreProvider?, request: WebResourceRequest?): Boolean

    abstract fun onProgressChanged(view: WebCoreProvider?, newProgress: Int)

    abstract fun onShowFileChooser(
        view: WebCoreProvider?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean
}
