/*
 * Holds the ad inventory fetched from the server and turns it into ad objects for viewer
 * interstitials, banners and reward videos. request() fetches the inventory, and assigning
 * responseRawData records the Google AdX interstitial unit ids for the first and last viewer pages
 * and starts Maio for entries flagged to load on launch. load() then builds an interstitial per
 * recorded unit id and registers AMoAd interstitials, so it must run after responseRawData is set
 * and before showInterstitial can find anything. Every other lookup reads the same stored
 * inventory, and the two private maps keep their entries even if responseRawData is later cleared.
 */
package me.syrara.app.ad

import android.app.Activity
import android.content.Context
import android.view.View

import com.amoad.AMoAdView
import com.amoad.InterstitialAd
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView

import io.reactivex.Observable

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings
import jp.maio.sdk.android.MaioAds

import me.syrara.app.support.API
import me.syrara.app.support.AdInventoryResponse
import me.syrara.app.support.appContext
import me.syrara.app.support.enqueue
import me.syrara.app.support.topActivity
import me.syrara.app.support.trace
import me.syrara.app.support.unwrap

object AdSettingManager {

    /**
     * These tags are the keys of GADInterstitialData; only the first two are filled, by the
     * responseRawData setter, and Scheme__showAd serves as the default type of Reward.
     */
    enum class AdTags {
        // Google AdX interstitials
        ComicViewer__onResume,
        ComicViewer__afterView,
        Scheme__showAd
    }

    /**
     * Result emitted by showVideoReward; the defaults describe a failed reward with empty ids.
     */
    data class Reward(
            var success: Boolean = false,
            var type: AdTags = AdTags.Scheme__showAd,
            var groupId: String = "",
            var unitId: String = ""
    )

    /**
     * Ids of the reward placements for one ad name, gathered by getIds; any of them stays null
     * when the inventory has no matching entry.
     */
    internal data class AdIdList(
            var lorlevikGroupId: String? = null,
            var lorlevikUnitId: String? = null,
            var maioMediaId: String? = null
    ) {
        /**
         * Hands the three ids to the shared unwrap helper; canShow returns its nullable result
         * directly.
         */
        fun <T : Any> unwrap(block: (lorlevikGroupId: String, lorlevikUnitId: String, maioMediaId: String) -> T): T? = me.syrara.app.support.unwrap(lorlevikGroupId, lorlevikUnitId, maioMediaId, block)
    }

    var responseRawData: AdInventoryResponse? = null
        set(v) {
            // The value is stored before the null check, so assigning null clears the inventory
            // for all readers but leaves both interstitial maps unchanged.
            field = v

            if (v == null) return

            // Only the first FIRST_PAGE entry counts; if it is not Google AdX or has no id, the
            // map keeps any unit id from an earlier assignment.
            v.let { bookViewerFirstPage(it) }?.let {
                when (it.sdk) {
                    AdInventoryResponse.Sdk.GOOGLE_ADX -> {
                        it.id?.let { GADInterstitialData[AdTags.ComicViewer__onResume] = it }
                    }
                    else -> {}
                }
            }

            v.let { bookViewerLastPage(it) }?.let {
                when (it.sdk) {
                    AdInventoryResponse.Sdk.GOOGLE_ADX -> {
                        it.id?.let { GADInterstitialData[AdTags.ComicViewer__afterView] = it }
                    }
                    else -> {}
                }
            }

            v.setting?.run {
                this
                        .filter { it.loadOnAppLaunch == true }
                        .forEach {
                            when (it.sdk) {
                                AdInventoryResponse.Sdk.MAIO -> {
                                    // Maio is started with whichever activity is on top when the
                                    // inventory is assigned.
                                    MaioAds.init(topActivity, it.mediaId, MaioListener())
                                    MaioAds.setAdTestMode(false)
                                }
                                else -> {}
                            }
                        }
            }
        }

    /**
     * Shared reward-video settings that switch on four networks with test and debug mode off.
     */
    internal val lorlevikSetting = LorlevikRewardedVideoSettings.Builder()
            .appLovinActiveStatus(true)
            .unityAdsActiveStatus(true)
            .maioActiveStatus(true)
            .nendActiveStatus(true)
            .testMode(false)
            .debugMode(false)
            .build()

    /**
     * init tags for fullscreen interstitial
     */
    private val GADInterstitialData = mutableMapOf<AdTags, String>()
    /**
     * Keyed by unit id string, so two tags with the same unit id share one instance.
     */
    private val GADInterstitialInstances = mutableMapOf<String?, ExGADInterstitial>()

    fun request(): Observable<AdInventoryResponse> {
        // retry(10) resubscribes after each error, so a failing call is tried up to 11 times
        // before the error reaches the subscriber.
        return enqueue(API.getAdInventory())
                // retry up to 10 times on failure
                .retry(10)
                .map(AdInventoryKeeper)
    }

    @Deprecated(message = "use showInterstitial(Activity, Type) instead")
    fun getInterstitial(tag: AdTags): ExGADInterstitial? = GADInterstitialInstances[GADInterstitialData[tag]]
    /**
     * On every path that shows no ad, afterDismiss is invoked right away; when an ad is shown it
     * is handed to that network's close listener instead.
     */
    fun showInterstitial(activity: Activity, type: AdInventoryResponse.Type, afterDismiss: (() -> Unit)? = null) {
        responseRawData?.adInventory
                ?.firstOrNull {
                    type == it.type &&
                        it.format == AdInventoryResponse.Format.INTERSTITIAL
                }
                ?.let {
                    when (it.sdk) {
                        AdInventoryResponse.Sdk.GOOGLE_ADX -> {

                            // FIRST_PAGE and LAST_PAGE pick their tag; any other type gives a null
                            // key, finds no unit id, and falls through to afterDismiss.
                            GADInterstitialInstances[GADInterstitialData[when (it.type) {
                                AdInventoryResponse.Type.FIRST_PAGE -> AdTags.ComicViewer__onResume
                                AdInventoryResponse.Type.LAST_PAGE -> AdTags.ComicViewer__afterView
                                else -> null
                            }
                            ]]
                                    ?.apply {
                                        afterDismissed(GADInterstitialDismissAction(afterDismiss, activity))
                                        show()
                                        // Non-local return out of showInterstitial, so neither the
                                        // afterDismiss call below nor the one at the end runs
                                        // after the ad is shown.
                                        return
                                    }
                            afterDismiss?.invoke()
                        }
                        AdInventoryResponse.Sdk.AMOAD -> {
                            it.id?.apply {
                                // An AMoAd interstitial can only be loaded once load() has
                                // registered and loaded its id.
                                if (InterstitialAd.isLoaded(this)) {
                                    trace("com.amoad.InterstitialAd.isLoaded($this)")
                                    InterstitialAd.show(activity, this, AMoAdInterstitialCloseListener(afterDismiss, activity))
                                } else {
                                    afterDismiss?.invoke()
                                }
                            } ?: afterDismiss?.invoke()
                        }
                        else -> {
                            afterDismiss?.invoke()
                        }
                    }
                    // Ends the function once a matching entry was handled, so afterDismiss is not
                    // invoked a second time at the end.
                    return
                }

        // Reached when there is no stored inventory or no interstitial entry of the requested
        // type.
        afterDismiss?.invoke()
    }

    fun load() {
        // Each call builds fresh instances for all recorded unit ids and replaces the earlier ones
        // in GADInterstitialInstances.
        GADInterstitialData.forEach {
            ExGADInterstitial(it.value).run {
                GADInterstitialInstances[it.value] = this
                this.reload()
            }
        }

        // Only AMoAd interstitial entries with an id are registered, given the two panel images,
        // and loaded.
        responseRawData?.adInventory
                ?.filter {
                    when (it.sdk) {
                        AdInventoryResponse.Sdk.AMOAD -> it.format == AdInventoryResponse.Format.INTERSTITIAL
                        else -> false
                    }
                }
                ?.forEach {
                    it.id?.apply {
                        InterstitialAd.register(this)
                        InterstitialAd.setPortraitPanel(this, R.drawable.amoad_panel)
                        InterstitialAd.setLandscapePanel(this, R.drawable.amoad_panel_l)
                        InterstitialAd.load(appContext, this, AMoAdInterstitialLoadTrace)
                    }
                }
    }

    /**
     * Null when no inventory is stored; otherwise the result of the ready check over the gathered
     * ids.
     */
    fun canShow(ad: String, activity: Activity): Boolean? {
        return getIds(ad)
                ?.unwrap(VideoRewardReadyCheck(activity))
    }

    /**
     * "ticket0" selects WAIT_FOR_FREE_REWARD entries and "login_bonus" LOGIN_REWARD entries; any
     * other name matches nothing and yields an empty AdIdList, not null, once an inventory exists.
     */
    internal fun getIds(ad: String): AdIdList? {
        return responseRawData?.adInventory
                ?.filter {
                    when (ad) {
                        "ticket0" -> it.type == AdInventoryResponse.Type.WAIT_FOR_FREE_REWARD
                        "login_bonus" -> it.type == AdInventoryResponse.Type.LOGIN_REWARD
                        else -> false
                    }
                }
                ?.fold(AdIdList()) { acc, it ->
                    acc.apply {
                        // Entries are folded in order, so a later entry of the same network
                        // overwrites the ids of an earlier one.
                        when (it.sdk) {
                            AdInventoryResponse.Sdk.MAIO -> maioMediaId = it.id
                            // A Lorlevik id holds group and unit joined by "|": "12|34" gives
                            // group "12" and unit "34"; extra parts are ignored, and an id without
                            // "|" leaves both fields unchanged.
                            AdInventoryResponse.Sdk.LORLEVIK -> it.id?.split("|")
                                    ?.let { if (it.size < 2) null else it }
                                    ?.also {
                                        lorlevikGroupId = it[0]
                                        lorlevikUnitId = it[1]
                                    }
                            else -> {}
                        }
                    }
                }
    }

    /**
     * Nothing runs until subscription, and each subscriber starts its own VideoRewardOnSubscribe
     * for the ad name and activity.
     */
    fun showVideoReward(ad: String, activity: Activity): Observable<Reward> = Observable.create(VideoRewardOnSubscribe(ad, activity))

    private fun bookViewerFirstPage(response: AdInventoryResponse): AdInventoryResponse.AdInventory? {
        return response.adInventory?.firstOrNull {
            it.type == AdInventoryResponse.Type.FIRST_PAGE
        }
    }

    private fun bookViewerLastPage(response: AdInventoryResponse): AdInventoryResponse.AdInventory? {
        return response.adInventory?.firstOrNull {
            it.type == AdInventoryResponse.Type.LAST_PAGE
        }
    }

    /**
     * Returns the first entry whose network and type both match, or null without an inventory.
     */
    fun getAdvertise(sdk: AdInventoryResponse.Sdk, type: AdInventoryResponse.Type): AdInventoryResponse.AdInventory? {
        return responseRawData?.adInventory?.firstOrNull { it.sdk == sdk && it.type == type }
    }

    fun getAdvertiseId(sdk: AdInventoryResponse.Sdk, type: AdInventoryResponse.Type): String? {
        return getAdvertise(sdk, type)?.id
    }

    /**
     * Takes the first entry matching type and format; a view comes back only for a Google AdX or
     * AMoAd banner, and every other combination gives null.
     */
    fun getBanner(context: Context, type: AdInventoryResponse.Type, format: AdInventoryResponse.Format): View? {
        return responseRawData?.adInventory
                ?.filter { type == it.type && format == it.format }
                ?.run {
                    if (this.isEmpty())
                        null
                    else
                        this.first()
                }
                ?.let {
                    when {
                        it.sdk == AdInventoryResponse.Sdk.GOOGLE_ADX && it.format == AdInventoryResponse.Format.BANNER -> {
                            PublisherAdView(context)
                                    .apply {
                                        adUnitId = it.id
                                        setAdSizes(AdSize.BANNER)
                                        // The AdX request starts at once, and its listener is
                                        // attached right after the request is issued.
                                        loadAd(PublisherAdRequest.Builder().build())
                                        adListener = GADBannerListener(this)
                                    }
                        }
                        it.sdk == AdInventoryResponse.Sdk.AMOAD && it.format == AdInventoryResponse.Format.BANNER -> {
                            AMoAdView(context)
                                    .apply {
                                        sid = it.id
                                        rotateTransition = AMoAdView.RotateTransition.ALPHA
                                        // The AMoAd view rotates ads with an alpha transition in
                                        // responsive style and reports to a callback bound to this
                                        // view.
                                        isResponsiveStyle = true
                                        callback = AMoAdBannerCallback(this)
                                    }
                        }
                        else -> {
                            null
                        }
                    }
                }
    }
}
