package me.syrara.app.support

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SupportTestApp::class)
class SpTest {
    private fun table(name: String) = appContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun valuesKeepTheirTypeInTheCommonTableAndNullRemovesThem() {
        var count by sp("KEY_COUNT", 0)
        assertEquals(0, count)
        count = 3
        assertEquals(3, count)
        assertEquals(3, table(TABLE.COMMON).getInt("KEY_COUNT", -1))
        count = null
        assertEquals(0, count)
        assertFalse(table(TABLE.COMMON).contains("KEY_COUNT"))
    }

    @Test
    fun listsAreStoredAsOneJoinedStringInTheirTable() {
        var words by sp("KEY_WORDS", listOf<String>(), TABLE.SEARCH)
        words = listOf("a, b", "c")
        assertEquals(listOf("a, b", "c"), words)
        assertEquals("a, b{%SEP%}c", table(TABLE.SEARCH).getString("KEY_WORDS", null))
        table(TABLE.SEARCH).edit().putString("KEY_WORDS", "x{%SEP%}y").commit()
        assertEquals(listOf("x", "y"), sp("KEY_WORDS", listOf<String>(), TABLE.SEARCH).get())
        words = listOf()
        assertEquals(listOf<String>(), words)
    }
}
