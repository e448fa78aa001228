/*
 * Sends a Repro view-content event keyed by the title code, with the genre as its content category
 * and the authors and tags as extra properties.
 */
package jp.co.cyrevel.man.ga.comic

import io.repro.android.Repro
import io.repro.android.tracking.ViewContentProperties

internal object TrackComicViewContent : Function4<String, List<String>, String, String, Unit> {
    override fun invoke(titleCode: String, authors: List<String>, genre: String, tags: String) {
        val content = ViewContentProperties().apply {
            contentCategory = genre
            // joinToString uses its default ", " separator, so ["A", "B"] becomes "A, B", and an
            // empty list gives an empty string.
            extras = mapOf(
                    "authors" to authors.joinToString(),
                    "contentTags" to tags
            )
        }
        Repro.trackViewContent(titleCode, content)
    }
}
