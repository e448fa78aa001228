/*
 * Stand-in for Anko's appcompat-v7 builders (org.jetbrains.anko.appcompat.v7, not served): an
 * androidx Toolbar added to the receiver, whose lparams give Toolbar.LayoutParams.
 */
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.view.View
import android.view.ViewManager
import androidx.appcompat.widget.Toolbar
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.lparamsOf
import org.jetbrains.anko.wrapContent

open class _Toolbar(ctx: Context) : Toolbar(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: Toolbar.LayoutParams.() -> Unit = {}) =
        lparamsOf(Toolbar.LayoutParams(width, height), init)
}

inline fun ViewManager.toolbar(theme: Int = 0, init: _Toolbar.() -> Unit = {}): _Toolbar =
    ankoView({ _Toolbar(it) }, theme, init)
