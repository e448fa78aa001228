/*
 * Base for fragments that show a web page whose URL comes from their arguments; the companion
 * builds that argument, tagging the URL with app query parameters, and opens it in CommonActivity.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.AdInventoryResponse
import me.syrara.app.support.FRAGMENT
import me.syrara.app.support.LogicImperfection
import me.syrara.app.support.NotSupportException
import me.syrara.app.support.OPTIONAL_HEADER
import me.syrara.app.webcore.WebCoreProvider
import org.jetbrains.anko.AnkoContext

open class BaseWebViewFragment : AbstractFragment() {
    val ui by lazy { BaseWebViewFragmentUI(this) }

    val webView: WebCoreProvider
        get() = ui.webView

    open var cacheMode: Int? by args("ARG_CACHE_MODE", WebSettings.LOAD_DEFAULT)

    internal val urlDecisions = UrlDecisions()

    val baseUrl: String? by args("ARG_URL", "")

    var isFirst = true

    var isGoBack = false

    var enableRefreshLayout: Boolean? by args(
            "ARG_ENABLE_REFRESH_LAYOUT", true)

    /**
     * This is compared with the current WebView URL, so it must carry the same app query
     * parameters that loadUrl adds. Otherwise the equality checks used for back navigation and
     * icons would never match.
     */
    val appBaseUrl by lazy {
        baseUrl?.run {
            Uri.parse(this)
                    .buildUpon()?.run {
                        addAppQueryParameter()
                    }?.build()?.toString()
        }
    }

    var autoLoad: Boolean? by args("ARG_AUTO_LOAD", true)

    val webViewObservable: Observable<LoadStatus> = PublishSubject.create<LoadStatus>()

    /**
     * Assigning this property loads the page rather than storing a value. Reading it gives an
     * empty string before the WebView has a URL.
     */
    var url: String
        get() = webView.url ?: ""
        set(url) {
            loadUrl(url)
        }

    data class LoadStatus(val status: Status, val url: String?)
    enum class Status {
        START_LOAD, LOADING, LOADED;
        var url: String = ""
    }

    companion object : AbstractFragment.Factory {
        override val TYPE: FRAGMENT = FRAGMENT.WEB_VIEW

        operator fun invoke(url: String): BaseWebViewFragment {
            return BaseWebViewFragment().apply {
                arguments = createBundle(url)
            }
        }

        override operator fun invoke(bundle: Bundle): BaseWebViewFragment {
            return BaseWebViewFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Starting through this overload throws; callers must use the overload that takes a URL so
         * that ARG_URL is always set.
         */
        override fun start(context: Context?, bundle: Bundle, init: ((Bundle)->Unit)?) {
            throw NotSupportException()
        }

        fun start(context: Context?, url: String, bundle: Bundle, init: (Bundle)->Unit) {
            super.start(context, bundle) {
                init(this)
                // The URL is written after init runs, so init cannot override ARG_URL.
                putString("ARG_URL", url)
            }
        }

        /**
         * The createBundle extras go in first, so any key set by init, ARG_URL included, wins.
         */
        fun start(context: Context?, url: String, init: Bundle.()->Unit) =
                CommonActivity.start(context) {
                    putAll(createBundle(url))
                    init()
                }

        fun createBundle(url: String) = Bundle().apply {
            putString("ARG_TYPE", TYPE)
            putString("ARG_URL",
                    Uri.parse(url).buildUpon().addAppQueryParameter().build().toString())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationIcon()
        initSwipeLayout()
        urlDecisions.init()
    }

    override fun onResume() {
        super.onResume()
        // Pages opened without cache are reloaded every time they come back
        if (cacheMode == WebSettings.LOAD_NO_CACHE) {
            refresh()
        }
        webView.view.visibility = View.VISIBLE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (autoLoad != false) {
            // Loading is skipped only when autoLoad is explicitly false; a null value still loads.
            // When loading runs, a missing ARG_URL is treated as a programming error and throws.
            arguments?.getString("ARG_URL")?.run { url = this } ?: throw LogicImperfection("argument ARG_URL is needed")
        }
    }

    override fun createContentView(): FrameLayout? {
        return context?.let { ui.createView(AnkoContext.create(it, this)) }
    }

    override fun onBackPressed(): Boolean {
        val canGoBack = webView.canGoBack()
        when {
            // Going back in history is only used away from the base page; on the base page the
            // press is handed back to the activity by returning false.
            canGoBack && url != appBaseUrl -> {
                isGoBack = true
                setLoading()
                webView.goBack()
            }
            url == appBaseUrl -> return false
            else -> {
                // With no history, the fragment returns to the base page instead of closing. It
                // closes only when there is no base URL to return to.
                appBaseUrl?.let { loadUrl(it) } ?: return false
            }
        }
        return true
    }

    override fun isDisposed(): Boolean {
        return webView.isDisposed
    }

    override fun dispose() {
        webView.dispose()
    }

    override fun onBackArrowPressed(view: View) {
        super.onBackArrowPressed(view)
        activity?.onBackPressed()
    }

    fun updateNavigationIcon() {
        when {
            webView.canGoBack() && url != appBaseUrl -> showBackArrow()
            !(isMainActivity ?: false) && appBaseUrl != url -> showBackArrow()
            !(isMainActivity ?: false) && appBaseUrl == url -> showClose()
            // Because of operator precedence this reads as isMainActivity ?: (false && ...), so it
            // matches whenever isMainActivity is non-null. It ends in hideBackArrow, the same as
            // the else branch.
            isMainActivity ?: false && appBaseUrl == url -> hideBackArrow()
            else -> hideBackArrow()
        }
    }

    fun refresh() {
        ui.webView.reload()
    }

    fun loadUrl(url: String) {
        webView.loadUrl(Uri.parse(url).run {
            buildUpon().addAppQueryParameter().build()
        }.toString(), OPTIONAL_HEADER)
    }

    fun backToHome() {
        val baseUrl = appBaseUrl ?: return
        // Off the base page, the client history is cleared before loading the base URL. On the
        // base page, only the WebView history is cleared, so back navigation cannot lead off it.
        if (url != baseUrl) {
            val client = (webView.client as? BaseWebViewClient)
            client?.clearHistory()
            loadUrl(baseUrl)
        } else {
            webView.clearHistory()
        }
    }

    fun setLoading() {
        ui.swipeView.isRefreshing = true
    }

    fun finishedLoading() {
        ui.swipeView.isRefreshing = false
        updateNavigationIcon()
        // This can override the icon chosen by updateNavigationIcon, so any page other than the
        // base page always ends with a back arrow.
        if (appBaseUrl != url) {
            showBackArrow()
        }

        // Both slots are cleared on every finished load, so a banner from an earlier page never
        // stays behind after navigating.
        listOf(ui.adTop, ui.adBottom).forEach { it.removeAllViews() }
        val banner = getBanner()
        if (banner != null) {
            when (banner.first) {
                BannerPosition.TOP -> ui.adTop.addView(banner.second)
                BannerPosition.BOTTOM -> ui.adBottom.addView(banner.second)
            }
        }
    }

    fun getBanner(): Pair<BannerPosition, View>? {
        var result: Pair<BannerPosition, View>? = null
        context?.let { context ->
            if (""".*/mobileapp/android/book/title/.*""".toPattern().matcher(url).matches()) {
                AdSettingManager.getBanner(context,
                        AdInventoryResponse.Type.TITLE_PAGE_FOOTER,
                        AdInventoryResponse.Format.BANNER)?.let {
                    result = BannerPosition.BOTTOM to it
                }
            } else
                if (""".*/mobileapp/android/v1/books/last_page/.*""".toPattern().matcher(url).matches()) {
                    AdSettingManager.getBanner(context,
                            AdInventoryResponse.Type.LAST_PAGE_HEADER,
                            AdInventoryResponse.Format.BANNER)?.let {
                        result = BannerPosition.TOP to it
                    }
                }
        }
        return result
    }

    private fun initSwipeLayout() {
        ui.swipeView.run {
            if (enableRefreshLayout ?: false) {
                setOnRefreshListener { refresh() }
            }
            // A null value disables pull-to-refresh, even though the argument defaults to true.
            isEnabled = enableRefreshLayout ?: false
        }
    }

    inner class UrlDecisions {
        val bridge: SchemeBridgeDecision by lazy { SchemeBridgeDecision(this@BaseWebViewFragment) }
        val repro: ReproDecision by lazy { ReproDecision(this@BaseWebViewFragment) }

        fun init() {
            // These lines only touch the lazy properties, so both decision objects are created
            // while the view is being set up rather than on first use.
            bridge
            repro
        }
    }

    open fun customizeUrlChain(uri: Uri): Boolean? = null
    enum class BannerPosition {
        TOP, BOTTOM
    }

    /** Shows the ad a syrara://show_ad link asks for (sdk, type and ad name, with its parameters). */
    fun showAd(sdk: String, type: String, ad: String, parameter: UriParameter) =
            AdShowHandler(urlDecisions.bridge, parameter)(sdk, type, ad)

    open fun calledFromJS(method: String, param: UriParameter) {

    }
}
