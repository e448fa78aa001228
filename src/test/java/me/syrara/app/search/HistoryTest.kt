package me.syrara.app.search

import android.os.Parcel
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import me.syrara.app.support.SuggestResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Test
    fun historyListsNewestFirstKeepsRepeatsRemovesByListIndexAndTellsEachChange() {
        val history = HistoryManager(RuntimeEnvironment.getApplication())
        var changes = 0
        history.observable.subscribe { changes++ }
        // (its keys are the clock's milliseconds)
        listOf("a", "b", "c", "a").forEach { history.append(it); Thread.sleep(2) }
        assertEquals(listOf("a", "c", "b", "a"), history.list())
        history.remove(1)
        assertEquals(listOf("a", "b", "a"), history.list())
        history.clear()
        assertEquals(listOf<String>(), history.list())
        assertEquals(6, changes)
    }

    /** The search view saves its suggestions with writeList and restores them with readList. */
    @Test
    fun suggestionsOfTheApiComeBackFromAParcel() {
        val parcel = Parcel.obtain()
        parcel.writeList(SuggestResponse().apply { r = listOf("Space Courier") }.toSearchSuggestion())
        parcel.setDataPosition(0)
        val back = ArrayList<SearchSuggestion>().also { parcel.readList(it, javaClass.classLoader) }
        assertEquals("Space Courier", back.single().body)
    }
}
