/*
 * Runs a keyword search screen with a floating search bar. When the query is empty the bar shows
 * stored history; otherwise it shows suggestions the view model emits for the typed text. The
 * search key and suggestion taps both lead into onSearch, which builds a site path from the
 * selection type, sends an analytics event, starts the main-action intent with that path and
 * closes this screen. Submitted keywords are appended to history so they reappear when the query
 * is cleared. Subscriptions returned by the view model are collected in disposeBag, which is
 * disposed in onDestroy.
 */
package me.syrara.app.search

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.arlib.floatingsearchview.util.Util
import io.repro.android.Repro
import io.repro.android.tracking.SearchProperties
import me.syrara.app.support.AbstractActivity
import me.syrara.app.support.BASE_URL
import me.syrara.app.support.INTENT_ACTION
import me.syrara.app.support.RemoteConfig
import me.syrara.app.support.disposedBy
import me.syrara.app.support.fromHtmlCompat
import me.syrara.app.support.logTrace
import me.syrara.app.support.observe
import org.jetbrains.anko.setContentView

/**
 * Selection types passed to onSearch; any value other than CATEGORY, TAG or LINK, such as HISTORY
 * or INPUT, falls through to the keyword search branch.
 */
const val CATEGORY = 0
const val TAG = 1
const val LINK = 2
const val HISTORY = 3
const val INPUT = 4

class SearchActivity : AbstractActivity() {

    /**
     * Built lazily, so the views exist only once onCreate calls setContentView on it.
     */
    internal val ui by lazy { SearchActivityUI(this)}
    private val vm by lazy { ViewModelProviders.of(this).get(SearchViewModel::class.java) }
    val historyHelper by lazy { HistoryManager(this) }

    /**
     * When the search bar is focused, the close action only clears that focus; a tap with no focus
     * finishes the activity. Kept as a property so the UI component can read it through its weak
     * activity reference.
     */
    val menuListener by lazy {
        object : FloatingSearchView.OnMenuItemClickListener{
            override fun onActionMenuItemSelected(item: MenuItem) {
                when (item.itemId) {
                    R.id.action_close -> {
                        if (ui.searchView.isSearchBarFocused) ui.searchView.clearSearchFocus() else finish()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)

        // The light status bar flag and white status bar color need API 23; older devices keep the
        // theme defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.WHITE
        }

        val searchView = ui.searchView

        searchView.setOnQueryChangeListener(object : FloatingSearchView.OnQueryChangeListener {
            // Clearing the text swaps the history list back in; otherwise each change asks the
            // view model for suggestions and ties the returned subscription to disposeBag.
            override fun onSearchTextChanged(oldQuery: String?, newQuery: String) {
                if(newQuery.isEmpty()) showHistory() else vm.inputKeyword(newQuery).disposedBy(disposeBag = disposeBag)
            }
        })

        searchView.setOnBindSuggestionCallback(object : SearchSuggestionsAdapter.OnBindSuggestionCallback{
            override fun onBindSuggestion(itemView: View, leftIcon: ImageView, textView: TextView, item: SearchSuggestion, itemPosition: Int) {
                // Grays the first case-insensitive match of the current query by wrapping it in a
                // font tag and parsing the result as HTML; e.g. query "ab" on body "Abc" renders a
                // gray "ab" followed by a black "c".
                val query = ui.searchView.query
                val text = item.body.split(query, ignoreCase = true, limit = 2).joinToString("<font color=\"#787878\">" + TextUtils.htmlEncode(query) + "</font>") { TextUtils.htmlEncode(it) }

                textView.text = fromHtmlCompat(text)
                textView.setTextColor(Color.parseColor("#000000"))
                textView.alpha = 1.0f
                textView.textSize = 14F

                // Rows are recycled, so both branches set the icon: history rows get a faded
                // history drawable, and other rows get a cleared, fully transparent icon.
                if(item is HistorySearchSuggestion) {
                    leftIcon.alpha = 0.36F
                    leftIcon.setImageResource(R.drawable.ic_history_black_24dp)
                    Util.setIconColor(leftIcon, Color.parseColor("#000000"))
                } else {
                    leftIcon.alpha = 0.0f
                    leftIcon.setImageDrawable(null)
                }
            }
        })

        searchView.setOnSearchListener(object : FloatingSearchView.OnSearchListener{
            // A null query is ignored; otherwise it is searched as free input, then appended to
            // history.
            override fun onSearchAction(currentQuery: String?) {
                currentQuery?.let {
                    onSearch(INPUT, currentQuery)
                    historyHelper.append(currentQuery)
                }
            }

            // Tapping any suggestion, from history or from the view model, is handled exactly like
            // typed input.
            override fun onSuggestionClicked(suggestion: SearchSuggestion?) {
                suggestion?.body?.let {
                    onSearch(INPUT, it)
                    historyHelper.append(it)
                }
            }
        })

        ui.recycler.adapter = Adapter(this)

        initSubscribers()

        // History is shown first because the query is empty at launch.
        showHistory()
        Repro.track("【画面】検索")
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeBag.dispose()
    }

    /**
     * Null emissions, and lists that toSearchSuggestion maps to null, leave the current
     * suggestions as they are.
     */
    private fun initSubscribers() {
        vm.suggests.observe(this) {
            it?.let {
                it.toSearchSuggestion()?.let { ui.searchView.swapSuggestions(it) }
            }
        }
    }

    private fun showHistory() {
        ui.searchView.swapSuggestions(historyHelper.list().logTrace().map { HistorySearchSuggestion(keyword = it) })
    }

    /**
     * The when expression chooses the path suffix and fires the matching tracking call as a side
     * effect before the URL is assembled.
     */
    fun onSearch(type: Int, word:String) {
        val path = BASE_URL + "mobileapp/android" + when(type) {
            CATEGORY -> {
                Repro.track("【タップ】カテゴリ検索", mapOf("contentCategory" to word))
                "/book/genre/${Uri.encode(word)}/"
            }
            TAG -> {
                Repro.track("【タップ】タグ検索", mapOf("contentTag" to word))
                "/book/search/?tag=${Uri.encode(word)}"
            }
            LINK -> {
                // Each RemoteConfig.links entry is a key and a target joined by a separator; the
                // first entry that splits into exactly two parts with a key equal to word supplies
                // the target. If links is null or no entry matches, onSearch returns without
                // navigating or finishing.
                RemoteConfig.links?.firstOrNull {
                    it.split(RemoteConfig.SEP).let {
                        it.size == 2 && it[0] == word
                    }
                }?.split(RemoteConfig.SEP)?.get(1) ?: return
            }
            else -> {
                // Keyword searches report the search string through Repro's search tracking before
                // the keyword query path is built.
                SearchProperties().apply {
                    setSearchString(word)
                }.also {
                    Repro.trackSearch(it)
                }
                "/book/search/?keyword=${Uri.encode(word)}"
            }
        }
        // Passes the assembled URL under the extra "ARG_URL" to whatever handles
        // INTENT_ACTION.MAIN, then closes this screen.
        startActivity(Intent().apply {
            action = INTENT_ACTION.MAIN
            putExtra("ARG_URL", path)
        })

        finish()
    }
}
