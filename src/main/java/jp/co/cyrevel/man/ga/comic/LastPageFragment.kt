/*
 * Shows a last-page web view inside the comic reader and passes the user's choice back to the host
 * activity as a result before finishing it. When the page navigates to a viewer URL path, that
 * path is parsed into comic meta and returned with the UPDATE_META flag. A jumpToPage call from
 * JavaScript instead returns the JUMP_TO flag with the chosen page number. The companion builds
 * the argument bundle, with refresh disabled, and starting is allowed only through the overload
 * that takes a URL.
 */
package jp.co.cyrevel.man.ga.comic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment
import jp.co.cyrevel.man.ga.view.UriParameter
import jp.co.cyrevel.man.ga.view.getComicViewerMeta
import jp.co.cyrevel.man.ga.view.isComicViewerUrlPath
import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.FRAGMENT
import me.syrara.app.support.NotSupportException

class LastPageFragment : BaseWebViewFragment() {
    companion object : AbstractFragment.Factory {
        override val TYPE: FRAGMENT = FRAGMENT.LAST_PAGE
        fun createBundle(url: String): Bundle {
            return Bundle()
                    .apply {
                        putString("ARG_TYPE", TYPE)
                        putString("ARG_URL", url)
                        putBoolean("ARG_ENABLE_REFRESH_LAYOUT", false)
                    }
        }


        override fun invoke(bundle: Bundle): LastPageFragment = LastPageFragment()
                .apply { arguments = bundle }

        inline operator fun invoke(url: String): LastPageFragment {
            return invoke(createBundle(url))
        }

        /**
         * Starting from a bare bundle is rejected, so every launch goes through the URL overload
         * below.
         */
        override fun start(context: Context?, bundle: Bundle, init: (Bundle.() -> Unit)?) {
            throw NotSupportException()
        }

        fun start(context: Context?, url: String, argument: Bundle = Bundle(), init: Bundle.() -> Unit = {}) {
            // Inside this block the created keys are put first and the caller's init runs
            // afterwards, so init can still override them.
            super.start(context, argument) {
                this.putAll(createBundle(url))
                init()
            }
        }

    }

    /**
     * Returns false after handling a viewer path that yields meta, and null for every other URL,
     * including a viewer path whose meta cannot be parsed.
     */
    override fun customizeUrlChain(uri: Uri): Boolean? {
        val url = uri.path
        if (url != null && url.isComicViewerUrlPath()) {
            uri.path?.let { it.getComicViewerMeta() }
                    ?.let {
                        val bundle = it.toBundle()
                        // ARG_FLAG lets the receiving activity tell a meta update apart from a
                        // page jump.
                        activity?.run {
                            setResult(Activity.RESULT_OK, Intent().apply {
                                putExtras(bundle)
                                putExtra("ARG_FLAG", "UPDATE_META")
                            })
                        }
                        activity?.finish()
                        return false
                    }

        }
        return null
    }


    override fun calledFromJS(method: String, param: UriParameter) {
        when (method) {
            "jumpToPage" -> {
                // A missing or non-numeric pageNum is ignored, and the activity stays open.
                param.param("pageNum")
                        ?.toIntOrNull()
                        ?.let { pageNum ->
                            activity?.setResult(Activity.RESULT_OK, Intent().apply {
                                putExtra("ARG_FLAG", "JUMP_TO")
                                putExtra("KEY_PAGE_NUM", pageNum)
                            })
                            activity?.finish()
                        }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showClose()
        hideLoading()
    }


}
