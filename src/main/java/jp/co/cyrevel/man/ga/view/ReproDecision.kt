package jp.co.cyrevel.man.ga.view

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import io.repro.android.Repro
import io.repro.android.tracking.AddPaymentInfoProperties
import io.repro.android.tracking.AddToCartProperties
import io.repro.android.tracking.AddToWishlistProperties
import io.repro.android.tracking.CompleteRegistrationProperties
import io.repro.android.tracking.InitiateCheckoutProperties
import io.repro.android.tracking.LeadProperties
import io.repro.android.tracking.PurchaseProperties
import io.repro.android.tracking.SearchProperties
import io.repro.android.tracking.ShareProperties
import io.repro.android.tracking.ViewContentProperties

import me.syrara.app.support.unwrap
import me.syrara.app.support.weak

class ReproDecision(fragment: BaseWebViewFragment) {

    /**
     * The fragment is read through the weak delegate, so it is nullable and any read may yield
     * null.
     */
    private val fragment: BaseWebViewFragment? by weak(fragment)
    /**
     * Null whenever the fragment read yields null.
     */
    private val activity get() = this.fragment?.activity

    /**
     * The scheme is compared exactly as given, so an uppercase REPRO scheme is not matched here.
     * process runs before cancel, and every repro URL is cancelled, including ones whose host
     * matches no handler.
     */
    fun toDecision() = Decision { if (url.scheme == "repro") { process(this); cancel(UriChain.Reason.SchemeRepro) } }

    // Dispatches a repro:// command by its host to the matching tracking call.
    private fun process(chain: UriChain) {
        val uri = chain.url.normalizeScheme()

        // Each entry references a companion function taking (UriChain, Data?), and the value it
        // returns is discarded. An unknown host returns before the data parameter is read.
        val action: (UriChain, Data?) -> Any? = when (uri.host) {
            "track" -> ::track
            "userProfile" -> ::userProfile
            "enableRecording" -> ::enableRecording
            "disableRecording" -> ::disableRecording
            "trackViewContent" -> ::trackViewContent
            "trackSearch" -> ::trackSearch
            "trackAddToCart" -> ::trackAddToCart
            "trackAddToWishlist" -> ::trackAddToWishlist
            "trackInitiateCheckout" -> ::trackInitiateCheckout
            "trackAddPaymentInfo" -> ::trackAddPaymentInfo
            "trackPurchase" -> ::trackPurchase
            "trackShare" -> ::trackShare
            "trackLead" -> ::trackLead
            "trackCompleteRegistration" -> ::trackCompleteRegistration
            else -> return
        }

        // A missing data parameter gives null, and malformed JSON makes Gson throw, which escapes
        // from process. With null data, the handlers written with ?.let, such as trackSearch, skip
        // their Repro call.
        val data = UriParameter(chain.url).param("data")?.let { Data(it) }

        action(chain, data)
    }

    /**
     * Gson target for the data JSON. Its fields are filled from the keys named in SerializedName,
     * and properties maps String to String, so the getters below parse numbers themselves.
     */
    class Data {

        @SerializedName("key"           ) var key           : String?            = null
        @SerializedName("name"          ) var name          : String?            = null
        @SerializedName("contentId"     ) var contentId     : String?            = null
        @SerializedName("properties"    ) var properties    : Map<String, String>? = null

        /**
         * Returns null both when the key is absent and when properties is null.
         */
        operator fun get(key: String) = properties?.get(key)

        val viewContentProperties get() = ViewContentProperties().apply {
            get("value")          ?.let { value = it.toDouble() }
            get("currency")       ?.let { currency = it }
            get("content_name")   ?.let { contentName = it }
            get("content_category")   ?.let { contentCategory = it }
            // extras receives the whole map, so keys already copied to typed fields, such as
            // currency, are sent again among the extras.
            properties      ?.let { extras = it }
        }

        val searchProperties get() = SearchProperties().apply {
            get("value")          ?.let { value = it.toDouble() }
            get("currency")       ?.let { currency = it }
            get("content_category")   ?.let { contentCategory = it }
            get("search_string")  ?.let { searchString = it }
            properties      ?.let { extras = it }
        }

        val addToCartProperties get() = AddToCartProperties().apply {
            get("currency")       ?.let { currency = it }
            get("content_name")   ?.let { contentName = it }
            get("content_category")   ?.let { contentCategory = it }
            properties      ?.let { extras = it }
        }

        val addToWishlistProperties get() = AddToWishlistProperties().apply {
            get("value")          ?.let { value = it.toDouble() }
            get("currency")       ?.let { currency = it }
            get("content_name")   ?.let { contentName = it }
            get("content_category")   ?.let { contentCategory = it }
            get("content_id")     ?.let { contentId = it }
            properties      ?.let { extras = it }
        }

        val initiateCheckoutProperties get() = InitiateCheckoutProperties().apply {
            get("value")          ?.let { value = it.toDouble() }
            get("currency")       ?.let { currency = it }
            get("content_name")   ?.let { contentName = it }
            get("content_category")   ?.let { contentCategory = it }
            get("content_id")     ?.let { contentId = it }
            properties      ?.let { extras = it }
        }

        val addPaymentInfoProperties get() = AddPaymentInfoProperties().apply {
            get("value")          ?.let { value = it.toDouble() }
            get("currency")       ?.let { currency = it }
            get("content_category")   ?.let { contentCategory = it }
            get("content_id")     ?.let { contentId = it }
            properties      ?.let { extras = it }
        }

        /**
         * Leaves out value and currency because trackPurchase passes them as separate arguments.
         * num_items must parse as an Int: "3" gives 3, while "3.0" throws.
         */
        val purchaseProperties get() = PurchaseProperties().apply {
            get("content_name")   ?.let { contentName = it }
            get("content_category")   ?.let { contentCategory = it }
            get("num_items")      ?.let { numItems = it.toInt() }
            properties      ?.let { extras = it }
        }

        val shareProperties get() = ShareProperties().apply {
            get("content_name")   ?.let { contentName = it }
            get("content_category")   ?.let { contentCategory = it }
            get("content_id")     ?.let { contentId = it }
            get("service_name")   ?.let { serviceName = it }
            properties      ?.let { extras = it }
        }

        val leadProperties get() = LeadProperties().apply {
            get("value")          ?.let { value = it.toDouble() }
            get("currency")       ?.let { currency = it }
            get("content_name")   ?.let { contentName = it }
            get("content_category")   ?.let { contentCategory = it }
            properties      ?.let { extras = it }
        }

        val completeRegistrationProperties get() = CompleteRegistrationProperties().apply {
            get("value")          ?.let { value = it.toDouble() }
            get("currency")       ?.let { currency = it }
            get("content_name")   ?.let { contentName = it }
            get("status")         ?.let { status = it }
            properties      ?.let { extras = it }
        }

        companion object {
            /**
             * One shared Gson instance serves every parse.
             */
            private val gson = Gson()

            /**
             * Replaces a null properties with an empty HashMap, so the getters and track see a map
             * whenever Data exists. For example, {"name":"signup"} yields name signup and an empty
             * properties map. A null result from Gson passes through as null.
             */
            operator fun invoke(raw: String): Data? =
                gson.fromJson(raw, Data::class.java)?.apply { if (properties == null) properties = HashMap() }
        }
    }

    companion object {

        /**
         * For any Data built by invoke, properties is at least an empty map when it reaches unwrap
         * alongside name.
         */
        internal fun track(chain: UriChain, data: Data?) =
            unwrap(data?.name, data?.properties, Repro::track)

        /**
         * The suppressions keep the unused parameters that make this signature match the function
         * type expected in process.
         */
        @Suppress("UNUSED_PARAMETER")
        internal fun enableRecording(chain: UriChain, data: Data?) =
            Repro.startRecording()

        @Suppress("UNUSED_PARAMETER")
        internal fun disableRecording(chain: UriChain, data: Data?) =
            Repro.stopRecording()

        internal fun trackViewContent(chain: UriChain, data: Data?) =
            unwrap(data?.contentId, data?.viewContentProperties, Repro::trackViewContent)

        /**
         * Handlers that need no content id pass the built properties straight to Repro through
         * ?.let, so the call is made only when data is non-null.
         */
        internal fun trackSearch(chain: UriChain, data: Data?) =
            data?.searchProperties?.let(Repro::trackSearch)

        internal fun trackAddToCart(chain: UriChain, data: Data?) =
            unwrap(data?.contentId, data?.addToCartProperties, Repro::trackAddToCart)

        internal fun trackAddToWishlist(chain: UriChain, data: Data?) =
            data?.addToWishlistProperties?.let(Repro::trackAddToWishlist)

        internal fun trackInitiateCheckout(chain: UriChain, data: Data?) =
            data?.initiateCheckoutProperties?.let(Repro::trackInitiateCheckout)

        internal fun trackAddPaymentInfo(chain: UriChain, data: Data?) =
            data?.addPaymentInfoProperties?.let(Repro::trackAddPaymentInfo)

        /**
         * value and currency are read from the properties map rather than from typed fields. value
         * is parsed before unwrap is called, so a non-numeric value throws here.
         */
        internal fun trackPurchase(chain: UriChain, data: Data?) =
            unwrap(data?.contentId, data?.get("value")?.toDouble(), data?.get("currency"), data?.purchaseProperties, Repro::trackPurchase)

        internal fun trackShare(chain: UriChain, data: Data?) =
            data?.shareProperties?.let(Repro::trackShare)

        internal fun trackLead(chain: UriChain, data: Data?) =
            data?.leadProperties?.let(Repro::trackLead)

        internal fun trackCompleteRegistration(chain: UriChain, data: Data?) =
            data?.completeRegistrationProperties?.let(Repro::trackCompleteRegistration)

        internal fun userProfile(chain: UriChain, data: Data?) =
            data?.properties?.let { unwrap(it["id"], it["gender"]?.toIntOrNull(), it["mail"], SetReproUserProfile) }

    }
}
