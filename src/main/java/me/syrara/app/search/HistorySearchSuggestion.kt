/*
 * Wraps one history word as a Parcelable suggestion for the floating search view, whose body is
 * the word itself.
 */
package me.syrara.app.search

import android.os.Parcel
import android.os.Parcelable
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import kotlin.jvm.JvmField

class HistorySearchSuggestion(private val keyword: String) : SearchSuggestion {
	override fun getBody() = keyword

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		dest?.writeString(keyword)
	}
	
	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<HistorySearchSuggestion> {
			// A null parcel or a null string is read back as an empty keyword.
			override fun createFromParcel(source: Parcel?) = HistorySearchSuggestion(
					source?.readString() ?: ""
			)

			override fun newArray(size: Int): Array<HistorySearchSuggestion?> {
				return Array(size, { null })
			}
		}
	}
}
