/*
 * Response model holding one nullable list of strings in r.
 */
package me.syrara.app.support

class SuggestResponse: ApiResponse() {
    var r: List<String>? = null
}
