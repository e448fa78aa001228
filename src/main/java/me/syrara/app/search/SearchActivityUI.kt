/*
 * Builds the search screen with Anko: a white full-size frame holding a list, pushed down by the
 * action bar height, with a floating search bar laid over the top. The searchView and recycler
 * fields are set during createView, so the activity reads them only after setContentView. The
 * bar's focus listener hides the list while the bar is focused and shows it again when focus
 * clears, so the list is hidden whenever the bar has focus.
 */
package me.syrara.app.search

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.arlib.floatingsearchview.FloatingSearchView
import me.syrara.app.support.attrAsDimen
import me.syrara.app.support.toColor
import me.syrara.app.support.weak
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.wrapContent

class SearchActivityUI(activity: SearchActivity): AnkoComponent<SearchActivity> {

    /**
     * Held weakly so this component does not keep the activity alive; reads through it can yield
     * null.
     */
    private val activity by weak(activity)

    /**
     * Assigned inside createView; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchView : FloatingSearchView
    lateinit var recycler : RecyclerView

    override fun createView(ui: AnkoContext<SearchActivity>) = with (ui) {

        frameLayout {
            lparams(matchParent, matchParent)
            backgroundColorResource = android.R.color.white

            recycler = recyclerView {
                layoutManager = LinearLayoutManager(activity)
            }.lparams {
                width = matchParent
                height = matchParent
                // The top margin equals the action bar size attribute, so the list starts below
                // the search bar that overlays it.
                topMargin = attrAsDimen(R.attr.actionBarSize)
            }

            searchView = ankoView({ FloatingSearchView(it) }, theme = 0) {
                // Clears the background of the library's query section so the white background set
                // below shows through.
                findViewById<View>(R.id.search_query_section).setBackgroundColor(0)
                setShowSearchKey(true)
                setSearchHint(resources.getString(R.string.search_by_keyword))
                setCloseSearchOnKeyboardDismiss(false)
                setLeftActionMode(2)
                inflateOverflowMenu(R.menu.menu_cancel)

                setBackgroundColor("#FFFFFF".toColor())
                setViewTextColor("#000000".toColor())
                setHintTextColor("#787878".toColor())
                setActionMenuOverflowColor("#000000".toColor())
                setMenuItemIconColor("#000000".toColor())
                setLeftActionIconColor("#000000".toColor())
                setClearBtnColor("#000000".toColor())
                setDividerColor("#FFFFFF".toColor())
                setLeftActionIconColor("#000000".toColor())
                setSuggestionsAnimDuration(250)

                // If the weak reference has already been cleared, null is passed and menu clicks
                // get no listener.
                setOnMenuItemClickListener(activity?.menuListener)
                setOnFocusChangeListener(object : FloatingSearchView.OnFocusChangeListener {
                    override fun onFocusCleared() {
                        recycler.visibility = View.VISIBLE
                    }

                    override fun onFocus() {
                        recycler.visibility = View.GONE
                    }
                })

            }.lparams{
                width = matchParent
                height = wrapContent
            }
        }
    }
}
