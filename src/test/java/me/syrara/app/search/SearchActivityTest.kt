package me.syrara.app.search

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.cyrevel.man.ga.MainActivity
import jp.co.cyrevel.man.ga.lib.waitUntil
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment
import me.syrara.app.support.BASE_URL
import me.syrara.app.support.INTENT_ACTION
import me.syrara.app.support.RemoteConfig
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.ApiServer
import standin.StartApp

/** The search screen against the stand-in API server: chips, suggestions, history, the result URL. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp")
class SearchActivityTest {
    private val site get() = BASE_URL + "mobileapp/android"

    private fun idleUntil(condition: () -> Boolean) = waitUntil("the condition", 5_000, condition)

    /** Opens the screen the way the frame's search item does, once the app's start has the chips. */
    private fun open(): SearchActivity {
        idleUntil { RemoteConfig.genres.orEmpty().isNotEmpty() }
        val intent = Intent(INTENT_ACTION.SEARCH)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(SearchActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    private fun suggestions(activity: SearchActivity) = activity.ui.searchView.findViewById<RecyclerView>(R.id.suggestions_list)

    /** The suggestions shown, top down. */
    private fun bodies(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
        .map { it.findViewById<TextView>(R.id.body).text.toString() }

    private fun started(activity: SearchActivity) = shadowOf(activity).nextStartedActivity.also {
        assertEquals(INTENT_ACTION.MAIN, it.action)
    }.getStringExtra("ARG_URL")

    @Test
    fun aWordTypedAfterTheMainScreensSearchItemOpensItsSuggestionsResultInTheCurrentTabAndIsKeptInHistory() {
        val api = ApiServer.start()
        try {
            val main = StartApp.runToHome(api)
            val tab = main.supportFragmentManager.fragments.filterIsInstance<BaseWebViewFragment>()
                .first { it.baseUrl?.substringBefore("?") == "$site/" }
            tab.baseUI.toolbar.findViewById<View>(R.id.action_search).performClick()
            val activity = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

            activity.ui.searchView.setSearchFocused(true)
            activity.ui.searchView.setSearchText("Spice")
            val list = suggestions(activity)
            idleUntil { bodies(list).isNotEmpty() }
            assertEquals(listOf("Spice & Stars"), bodies(list))
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            shadowOf(getMainLooper()).idle()

            // the result goes to the running (singleTask) main screen, which loads it in its current tab
            val result = shadowOf(activity).nextStartedActivity
            assertTrue(activity.isFinishing)
            assertEquals(MainActivity::class.java.name, main.packageManager.resolveActivity(result, 0)?.activityInfo?.name)
            ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent", ClassParameter.from(Intent::class.java, result))
            shadowOf(getMainLooper()).idle()
            val url = "$site/book/search/?keyword=Spice%20%26%20Stars"
            assertEquals(url, shadowOf(tab.webView.view as WebView).lastLoadedUrl.substring(0, url.length))

            assertEquals(listOf("Spice & Stars"), HistoryManager(activity).list())
            val events = Class.forName("io.repro.android.EventTracker").getDeclaredMethod("getEvents")
                .apply { isAccessible = true }.invoke(null) as JSONArray
            assertTrue((0 until events.length()).map { events.getJSONObject(it) }.any {
                it.getString("name") == "___repro___search" && it.getJSONObject("properties").getString("search_string") == "Spice & Stars"
            })
        } finally {
            api.stop()
        }
    }

    @Test
    fun theListsChipsAndHistoryRowsSearchAndItsCrossAndClearRowEditTheHistory() {
        val history = HistoryManager(RuntimeEnvironment.getApplication())
        history.append("探偵")
        Thread.sleep(2)
        history.append("星")
        val activity = open()
        val rows = activity.ui.recycler
        fun row(position: Int) = rows.findViewHolderForAdapterPosition(position)!!
        fun chips(position: Int) = (row(position) as TagGroupViewHolder).ui.tagGroup.let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
        assertEquals(6, rows.adapter!!.itemCount)
        activity.ui.searchView.setSearchFocused(true)
        idleUntil { bodies(suggestions(activity)).isNotEmpty() }
        assertEquals(listOf("星", "探偵"), bodies(suggestions(activity)))
        activity.ui.searchView.clearSearchFocus()
        shadowOf(getMainLooper()).idle()

        assertEquals(listOf("少年マンガ", "少女マンガ", "青年マンガ", "ファンタジー", "グルメ"), chips(0).map { it.text.toString() })
        chips(0)[0].performClick()
        assertEquals("$site/book/genre/%E5%B0%91%E5%B9%B4%E3%83%9E%E3%83%B3%E3%82%AC/", started(activity))
        chips(1).first { it.text == "Sci-Fi" }.performClick()
        assertEquals("$site/book/search/?tag=Sci-Fi", started(activity))
        assertEquals(listOf("夏の特集", "新連載"), chips(2).map { it.text.toString() })
        chips(2)[0].performClick()
        assertEquals("$site/book/feature/summer/", started(activity))

        val newest = row(3) as HistoryViewHolder
        assertEquals("星", newest.ui.textView.text.toString())
        newest.ui.textView.performClick()
        assertEquals("$site/book/search/?keyword=%E6%98%9F", started(activity))
        newest.ui.rightIcon.performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("探偵"), history.list())
        assertEquals(5, rows.adapter!!.itemCount)
        (row(4) as ClearHistoryViewHolder).ui.textView.performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(0, history.size)
        assertEquals(3, rows.adapter!!.itemCount)
    }
}
