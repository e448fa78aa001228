/*
 * Fills a history row and wires its taps: tapping the word reruns that search through the activity
 * with HISTORY, and the close icon removes the entry at index.
 */
package me.syrara.app.search

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

	lateinit var ui: HistoryVHUI

	fun bind(activity: SearchActivity, text: String,index:Int,historyHelper: HistoryManager) {
		ui.textView.text = text
		ui.textView.setOnClickListener { activity.onSearch(HISTORY,text) }
		ui.rightIcon.setOnClickListener{historyHelper.remove(index)}
	}
}
