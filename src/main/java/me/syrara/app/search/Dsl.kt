/*
 * Provides Anko DSL builders that place FloatingSearchView, FlexboxLayout and TagGroupView in a
 * layout. It also turns a suggest API response into SearchSuggestion objects that the
 * FloatingSearchView can show and parcel.
 */
package me.syrara.app.search

import android.view.ViewManager
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.google.android.flexbox.FlexboxLayout
import me.syrara.app.support.SuggestResponse
import org.jetbrains.anko.custom.ankoView
import android.os.Parcel
import android.os.Parcelable

inline fun ViewManager.floatingSearchView(theme: Int = 0, init: FloatingSearchView.() -> Unit): FloatingSearchView {
    return ankoView({ FloatingSearchView(it) }, theme = theme, init = init)
}

inline fun ViewManager.flexboxLayout(theme: Int = 0, init: FlexboxLayout.() -> Unit): FlexboxLayout {
    return ankoView({ FlexboxLayout(it) }, theme = theme, init = init)
}

inline fun ViewManager.tagGroupView(theme: Int = 0, init: TagGroupView.() -> Unit): TagGroupView {
    return ankoView({ TagGroupView(it) }, theme = theme, init = init)
}

/**
 * A null r gives an empty list, and each body string becomes one suggestion.
 */
fun SuggestResponse.toSearchSuggestion(): List<SearchSuggestion> {
    return r?.map { body ->
        SuggestSearchSuggestion(body)
    }?.toMutableList() ?: emptyList()
}

/**
 * A suggestion of the API. Its CREATOR reads the body back, so the search view's saved list can be
 * restored.
 */
class SuggestSearchSuggestion(private val body: String) : SearchSuggestion {
    override fun getBody() = body
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // Only the body is written, so the CREATOR reads back exactly one string.
        dest?.writeString(body)
    }
    /**
     * Zero because the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SuggestSearchSuggestion> {
            // A null string read from the parcel becomes an empty body.
            override fun createFromParcel(source: Parcel) = SuggestSearchSuggestion(source.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<SuggestSearchSuggestion>(size)
        }
    }
}
