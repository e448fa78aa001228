/*
 * Response model carrying a token, status, account details, a host whitelist, user id, login flag
 * and environment name; every field may be null.
 */
package me.syrara.app.support

class StatusResponse: ApiResponse() {
    class Account(
        var mail: String? = null,
        var displayName: String? = null,
        var premium: Boolean? = null
    )

    class Whitelist(
        var host: List<String>? = null)

    var token: String? = null

    var status: String? = null
    var account: Account? = null
    var whitelist: Whitelist? = null
    var uid: String? = null
    var hasLogin: Boolean? = null
    var env: String? = null
}
