/*
 * Holds lists of tags, genres and links as an ApiResponse; Genre and Link print their name or
 * text, or an empty string when null.
 */
package me.syrara.app.support

class SearchTagResponse : ApiResponse() {
    var tags: List<String>? = null
    var genres: List<Genre>? = null
    var links: List<Link>? = null

    class Genre {
        var name: String? = null
        var color: String? = null
        override fun toString() = name ?: ""
    }

    class Link {
        var text: String? = null
        var url: String? = null
        override fun toString() = text ?: ""
    }
}
