/*
 * Holder for the clear-history row. Its ui must be set, as vh() does, before bind is called.
 */
package me.syrara.app.search

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ClearHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var ui: ClearHistoryVHUI

    /**
     * Each bind replaces the previous click listener.
     */
    fun bind(block: () -> Unit) {
        ui.textView.setOnClickListener {
            block()
        }
    }
}
