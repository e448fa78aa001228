/*
 * Feeds the search screen's RecyclerView with three tag-group rows (category, tag and link lists
 * from RemoteConfig), then one row per search-history entry, then a row that clears the history.
 * The row type comes from the position alone. onCreateViewHolder builds the matching Anko UI and
 * its holder, and onBindViewHolder fills that holder from RemoteConfig or the activity's
 * historyHelper. Each emission of the history observable redraws the whole list.
 */
package me.syrara.app.search

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxkotlin.subscribeBy
import me.syrara.app.support.LogicImperfection
import me.syrara.app.support.ObjectAlreadyReleasedException
import me.syrara.app.support.RemoteConfig
import me.syrara.app.support.disposedBy
import me.syrara.app.support.weak
import org.jetbrains.anko.AnkoContext

class Adapter(activity: SearchActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The delegate can yield null, so every override fetches it first and throws
     * ObjectAlreadyReleasedException when it is gone.
     */
    private val activity by weak(activity)

    init {
        // Each history change triggers a full notifyDataSetChanged, and the subscription is handed
        // to the activity's disposeBag.
        activity.historyHelper.observable.subscribeBy(
            onNext = {
                notifyDataSetChanged()
            }
        ).disposedBy(activity.disposeBag)
    }

    companion object {
        /**
         * This value is negative, so it cannot clash with the tag-group types 0 to 2 or the
         * history type 3.
         */
        private const val CLEAR = -1
    }

    // Three tag groups, then the history entries followed by the clear row when there is any history
    override fun getItemCount(): Int {
        val activity = activity ?: throw ObjectAlreadyReleasedException(SearchActivity::class)
        return if (activity.historyHelper.size == 0) 3
        else activity.historyHelper.size + 4
    }

    /**
     * With two history entries itemCount is 6, so positions 0 to 2 are tag groups, 3 and 4 are
     * history, and 5 is CLEAR. With no history itemCount is 3, and position 2 matches the
     * tag-group branch before itemCount - 1, so no clear row appears.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            1 -> 1
            2 -> 2
            itemCount - 1 -> CLEAR
            else -> 3
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val activity = activity ?: throw ObjectAlreadyReleasedException(SearchActivity::class)
        return when (viewType) {
            0, 1, 2 -> {
                val vhui = TagGroupVHUI()
                vhui.createView(AnkoContext.create(activity, parent))
                vhui.vh()
            }
            CLEAR -> {
                val vhui = ClearHistoryVHUI()
                vhui.createView(AnkoContext.create(activity, parent))
                vhui.vh()
            }
            3 -> {
                val vhui = HistoryVHUI()
                vhui.createView(AnkoContext.create(activity, parent))
                vhui.vh()
            }
            else -> throw LogicImperfection("viewType cannot be ${viewType}")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val activity = activity ?: throw ObjectAlreadyReleasedException(SearchActivity::class)
        when {
            holder is TagGroupViewHolder -> {
                when (position) {
                    // A null remote list shows as an empty group, and each group is given
                    // activity::onSearch as its callback.
                    0 -> holder.bind(CATEGORY, R.string.search_by_category, RemoteConfig.genres ?: listOf(), activity::onSearch)
                    1 -> holder.bind(TAG, R.string.search_by_tag, RemoteConfig.tags ?: listOf(), activity::onSearch)
                    // Each link entry is shown by its first non-blank part
                    2 -> holder.bind(LINK, R.string.search_in_topic, RemoteConfig.links?.map {
                        it.split(RemoteConfig.SEP).filterNot { s ->
                            s.isBlank()
                        }.let {
                            if (it.isEmpty()) "" else it[0]
                        }
                    } ?: listOf(), activity::onSearch)
                }
            }
            holder is HistoryViewHolder -> {
                val historyList = activity.historyHelper.list()
                // History rows start after the three tag groups, so position 3 maps to list index
                // 0.
                val adjustedPosition = position - 3
                holder.bind(activity, historyList[adjustedPosition], adjustedPosition, activity.historyHelper)
            }
            holder is ClearHistoryViewHolder -> {
                holder.bind {
                    activity.historyHelper.clear()
                }
            }
        }
    }
}
