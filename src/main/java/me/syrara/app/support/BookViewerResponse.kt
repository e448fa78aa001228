/*
 * Holds the JSON reply of the book-reading API as a Gson-mapped subclass of ApiResponse. Every
 * field is nullable and starts as null, so a key missing from the JSON leaves its field null and
 * callers must check each one. The nested TrackInfo and Page classes receive the native_tracking
 * object and the pageList entries.
 */
package me.syrara.app.support

import com.google.gson.annotations.SerializedName

/**
 * 本を読むAPIから返されるJSONのための対応として**Gson**のアノテーションが付与されている。
 */
class BookViewerResponse : ApiResponse() {
    @SerializedName("appID")
    var appID: String? = null
    @SerializedName("title")
    var title: String? = null
    @SerializedName("title_code")
    var titleCode: String? = null
    /**
     * The Kotlin name differs from the upper-case JSON key BLOCKLEN, so only this annotation binds
     * them; renaming either side silently leaves the field null.
     */
    @SerializedName("BLOCKLEN")
    var blockLength: Int? = null
    @SerializedName("isRestricted")
    var isRestricted: Boolean? = null
    @SerializedName("restrictedTitle")
    var restrictedTitle: String? = null
    /**
     * This is typed Int although its name reads like a flag, so a JSON true or false here would
     * make Gson fail to parse the reply.
     */
    @SerializedName("getAdultFlag")
    var getAdultFlag: Int? = null
    @SerializedName("display_advertise")
    var displayAdvertise: Boolean? = null
    @SerializedName("loginMessage")
    var loginMessage: String? = null
    @SerializedName("isGlobalTitle")
    var isGlobalTitle: Boolean? = null
    @SerializedName("ttb")
    var ttb: Boolean? = null
    @SerializedName("isFree")
    var isFree: Boolean? = null
    @SerializedName("isPurchased")
    var isPurchased: Boolean? = null
    @SerializedName("isCartDeleted")
    var isCartDeleted: Boolean? = null
    @SerializedName("pagesTotal")
    var pagesTotal: Int? = null
    @SerializedName("lastpageNumber")
    var lastPageNumber: Int? = null
    /**
     * JSON object keys are always strings, and each value must be an integer.
     */
    @SerializedName("pageMap")
    var pageMap: Map<String, Int>? = null
    @SerializedName("charge")
    var charge: Int? = null
    @SerializedName("pageList")
    var pageList: List<Page>? = null
    @SerializedName("pageNumber")
    var pageNumber: Int? = null
    /**
     * Reads the snake_case native_tracking object into TrackInfo.
     */
    @SerializedName("native_tracking")
    var tracking: TrackInfo? = null
    @SerializedName("lang")
    var lang: String? = null

    @SerializedName("volume")
    var volume: String? = null
    @SerializedName("volumeurl")
    var volumeUrl: String? = null
    @SerializedName("hasNextStory")
    var hasNextStory: Boolean? = null
    @SerializedName("nextVolumeNumber")
    var nextVolumeNumber: Int? = null
    @SerializedName("storeLastVolumeNumber")
    var storeLastVolumeNumber: Int? = null
    @SerializedName("authors")
    var authors: List<String>? = null
    @SerializedName("tags")
    var tags: String? = null
    @SerializedName("genre")
    var genre: String? = null
    @SerializedName("baseTitleCode")
    var baseTitleCode: String? = null
    @SerializedName("infoName")
    var infoName: String? = null
    @SerializedName("storyNumber")
    var storyNumber: Int? = null

    class TrackInfo {
        @SerializedName("is_free")
        var isFree: Boolean? = null
        @SerializedName("is_free_for_wait")
        var isFreeForWait: Boolean? = null
        @SerializedName("is_restricted")
        var isRestricted: Boolean? = null
    }

    class Page {
        /**
         * num, url and shuffleMap carry no annotation, so Gson matches them to JSON keys spelled
         * exactly like the field names.
         */
        var num: Int? = null
        var url: String? = null
        var shuffleMap: String? = null
        /**
         * The android_valid key maps onto the shorter name valid.
         */
        @SerializedName("android_valid")
        var valid: Boolean? = null
    }
}
