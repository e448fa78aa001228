/*
 * API response holding a type, a list of items with ids, names, descriptions and amounts, and text
 * with a link; every field is nullable and starts as null.
 */
package me.syrara.app.support

class IAPResponse: ApiResponse() {
    class Item {
        var id: String? = null
        var name: String? = null
        var description: String? = null
        var amount: Int? = null
        var detailId: Int? = null
    }
    var type: String? = null
    var list: List<Item>? = null
    var textLink: String? = null
    var text: String? = null
}
