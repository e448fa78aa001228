/*
 * Holds one comic page's data and derives its validity and a parsed shuffle map from its optional
 * raw data.
 */
package jp.co.cyrevel.man.ga.comic

import com.google.gson.reflect.TypeToken
import me.syrara.app.support.BookViewerResponse
import me.syrara.app.support.GSON

data class ComicBookPage(
        val index: Int,
        val blockLen: Int,
        val rawData: BookViewerResponse.Page?,
        val url: String
) {
    /**
     * A page with no raw data counts as valid.
     */
    val valid = rawData?.valid ?: true
    /**
     * This is null when rawData or its shuffleMap is null; otherwise Gson parses it into a list of
     * integer lists.
     */
    val shuffleMap = rawData?.shuffleMap?.let {
        GSON.fromJson<List<List<Int>>>(it, object : TypeToken<List<List<Int>>>() {
        }.type)
    }
}
