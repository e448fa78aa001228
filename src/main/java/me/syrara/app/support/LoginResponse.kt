/*
 * Maps a login API response, in which Gson fills the session id and CSRF token from the JSON keys
 * "s" and "c".
 */
package me.syrara.app.support

import com.google.gson.annotations.SerializedName

@Deprecated("use LoginResponseV2 instead")
class LoginResponse : ApiResponse() {
    @SerializedName("s")
    var sessionId: String? = null
    @SerializedName("c")
    var csrfToken: String? = null
}
