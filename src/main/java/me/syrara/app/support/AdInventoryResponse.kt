/*
 * Models the ad inventory reply that Gson fills from JSON: two nullable lists of ad slots, each
 * slot naming its ad SDK, placement type and format. The three enums map lowercase wire strings to
 * constants through SerializedName, and Gson leaves a field null when the string matches none of
 * them.
 */
package me.syrara.app.support

import com.google.gson.annotations.SerializedName

class AdInventoryResponse : ApiResponse() {
    var adInventory: List<AdInventory>? = null
    var setting: List<AdInventory>? = null

    class AdInventory {
        var sdk: Sdk? = null
        var type: Type? = null
        var format: Format? = null
        var id: String? = null
        /**
         * Width and height are kept as strings, so any numeric use needs a parse first.
         */
        var width: String? = null
        var height: String? = null
        var mediaId: String? = null
        /**
         * Nullable Boolean, so a key missing from the JSON stays null, which is distinct from
         * false.
         */
        var loadOnAppLaunch: Boolean? = null
    }

    /**
     * Each constant's SerializedName is the exact string expected in the JSON; renaming a constant
     * is safe only if that annotation is kept.
     */
    enum class Sdk {
        @SerializedName("maio") MAIO,
        @SerializedName("lorlevik") LORLEVIK,
        @SerializedName("google_adx") GOOGLE_ADX,
        @SerializedName("geniee_banner") GENIEE_BANNER,
        @SerializedName("amoad") AMOAD,
        @SerializedName("admob") ADMOB,
    }

    enum class Type {
        @SerializedName("login_reward") LOGIN_REWARD,
        @SerializedName("wait_for_free_reward") WAIT_FOR_FREE_REWARD,
        @SerializedName("first_page") FIRST_PAGE,
        @SerializedName("last_page") LAST_PAGE,
        @SerializedName("viewer_footer") VIEWER_FOOTER,
        @SerializedName("last_page_header") LAST_PAGE_HEADER,
        @SerializedName("title_page_footer") TITLE_PAGE_FOOTER,
    }

    enum class Format {
        @SerializedName("banner") BANNER,
        @SerializedName("interstitial") INTERSTITIAL,
        @SerializedName("rewarded_video") REWARDED_VIDEO,
    }
}
