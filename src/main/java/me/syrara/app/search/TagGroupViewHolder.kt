/*
 * Binds a title resource and a tag list into the views of ui, which must be set first, and reports
 * a tapped tag together with the group's type.
 */
package me.syrara.app.search

import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

class TagGroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {

  lateinit var ui: TagGroupVHUI

  fun bind(type: Int, @StringRes title: Int, tags: List<String>, onSearch: (Int, String) -> Unit) {
    ui.titleView.setText(title)
    ui.tagGroup.apply {
      setTag(tags)
      setOnSelect { onSearch(type, it) }
    }
  }
}
