/*
 * Base for response bodies; it accepts either message or msg, and either success or is_success.
 */
package me.syrara.app.support

import com.google.gson.annotations.SerializedName

open class ApiResponse {

    @SerializedName(value = "message", alternate = ["msg"])
    var message: String? = null

    @SerializedName(value = "success", alternate = ["is_success"])
    var success: Boolean? = null
}
