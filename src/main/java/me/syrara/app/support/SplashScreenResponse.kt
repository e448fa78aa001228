/*
 * Gson response model holding a list of splash screen entries, each with a description, link,
 * start and end dates, an image and an optional display payload. Button corner and scale mode are
 * enums whose serialized names match the strings on the wire.
 */
package me.syrara.app.support

import com.google.gson.annotations.SerializedName
import java.util.Date

class SplashScreenResponse: ApiResponse() {
    class SplashScreenData(
        var description: String? = null,
        var link: String? = null,
        var startDate: Date? = null,
        var endDate: Date? = null,
        var image: String? = null,
        var payload: Payload? = null
    )
    class Payload(
        var buttonPosition: Position? = null,
        var scaleMode: Scale? = null,
        var background: String? = null,
        var opacity: Float? = null,
        var moreText: String? = null,
        var moreColor: String? = null,
        var testMode: Boolean? = null
    )
    enum class Position{
        @SerializedName("LT")  LT,
        @SerializedName("LB")  LB,
        @SerializedName("RT")  RT,
        @SerializedName("RB")  RB
    }
    /**
     * Lowercase wire values "fill" and "fit" map to FILL and FIT.
     */
    enum class Scale{
        @SerializedName("fill")  FILL,
        @SerializedName("fit")  FIT
    }
    var data: List<SplashScreenData>? = null
}
