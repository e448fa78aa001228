/*
 * Declares an API response with nullable count and unread integers.
 */
package me.syrara.app.support

class MessageCountResponse : ApiResponse() {
    var count: Int? = null
    var unread: Int? = null
}
