/*
 * Stand-in for Anko's design builders (org.jetbrains.anko.design, not served): material's
 * AppBarLayout and androidx's CoordinatorLayout added to the receiver, with lparams of their kind.
 */
package org.jetbrains.anko.design

import android.content.Context
import android.view.View
import android.view.ViewManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.lparamsOf
import org.jetbrains.anko.wrapContent

open class _AppBarLayout(ctx: Context) : AppBarLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: AppBarLayout.LayoutParams.() -> Unit = {}) =
        lparamsOf(AppBarLayout.LayoutParams(width, height), init)
}

open class _CoordinatorLayout(ctx: Context) : CoordinatorLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: CoordinatorLayout.LayoutParams.() -> Unit = {}) =
        lparamsOf(CoordinatorLayout.LayoutParams(width, height), init)
}

inline fun ViewManager.appBarLayout(theme: Int = 0, init: _AppBarLayout.() -> Unit = {}): _AppBarLayout =
    ankoView({ _AppBarLayout(it) }, theme, init)

inline fun ViewManager.coordinatorLayout(theme: Int = 0, init: _CoordinatorLayout.() -> Unit = {}): _CoordinatorLayout =
    ankoView({ _CoordinatorLayout(it) }, theme, init)
