/*
 * Stand-in for Anko's recyclerview-v7 builder (org.jetbrains.anko.recyclerview.v7, not served):
 * an androidx RecyclerView added to the receiver.
 */
package org.jetbrains.anko.recyclerview.v7

import android.view.ViewManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.recyclerView(theme: Int = 0, init: RecyclerView.() -> Unit = {}): RecyclerView =
    ankoView({ RecyclerView(it) }, theme, init)
