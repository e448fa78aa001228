/*
 * Stand-in for Anko's support-v4 helpers (org.jetbrains.anko.support.v4, not served): an androidx
 * SwipeRefreshLayout added to the receiver, and a Fragment's UI { } context.
 */
package org.jetbrains.anko.support.v4

import android.view.ViewManager
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.swipeRefreshLayout(theme: Int = 0, init: SwipeRefreshLayout.() -> Unit = {}): SwipeRefreshLayout =
    ankoView({ SwipeRefreshLayout(it) }, theme, init)

/** Builds views in an AnkoContext over the fragment's activity; its view is the root built. */
inline fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> =
    AnkoContext.create(requireActivity(), this).apply(init)
