/*
 * Stand-in for Anko's layout DSL (org.jetbrains.anko, not served): builders that create real
 * views and add them to the receiving ViewManager, and the _Layout classes whose lparams set
 * layout parameters of their own kind on a child.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

/** Sets [params], after [init], as this view's layout parameters: the body of every lparams. */
fun <T : View, P : ViewGroup.LayoutParams> T.lparamsOf(params: P, init: P.() -> Unit): T =
    apply { layoutParams = params.apply(init) }

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: FrameLayout.LayoutParams.() -> Unit = {}) =
        lparamsOf(FrameLayout.LayoutParams(width, height), init)
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}) =
        lparamsOf(LinearLayout.LayoutParams(width, height), init)

    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float,
                             init: LinearLayout.LayoutParams.() -> Unit = {}) =
        lparamsOf(LinearLayout.LayoutParams(width, height, weight), init)
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}) =
        lparamsOf(RelativeLayout.LayoutParams(width, height), init)
}

inline fun ViewManager.frameLayout(theme: Int = 0, init: _FrameLayout.() -> Unit = {}): _FrameLayout =
    ankoView({ _FrameLayout(it) }, theme, init)

inline fun ViewManager.linearLayout(theme: Int = 0, init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it) }, theme, init)

inline fun ViewManager.relativeLayout(theme: Int = 0, init: _RelativeLayout.() -> Unit = {}): _RelativeLayout =
    ankoView({ _RelativeLayout(it) }, theme, init)

inline fun ViewManager.textView(theme: Int = 0, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it) }, theme, init)

inline fun ViewManager.imageView(theme: Int = 0, init: ImageView.() -> Unit = {}): ImageView =
    ankoView({ ImageView(it) }, theme, init)
