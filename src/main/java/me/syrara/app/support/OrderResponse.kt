/*
 * Declares an API response carrying a nullable order id string.
 */
package me.syrara.app.support

class OrderResponse : ApiResponse() {
    var orderId: String? = null
}
