/*
 * Login reply; Gson maps the JSON keys "s" and "c" to sessionId and csrfToken.
 */
package me.syrara.app.support

import com.google.gson.annotations.SerializedName

/**
 * DeviceLoginResponse
 *
 * ログインREST APIのレスポンス用クラス
 */
class DeviceLoginResponse : ApiResponse() {

    @SerializedName("s") var sessionId: String? = null
    @SerializedName("c") var csrfToken: String? = null
}
