/*
 * Wraps one interstitial ad unit behind Showable and acts as its own ad listener. show() displays
 * the ad if one is loaded. Otherwise it runs the dismissal callback at once and requests a load.
 * Closing the ad also runs the callback and requests the next ad, so each show is followed by a
 * reload.
 */
package me.syrara.app.ad

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

import me.syrara.app.support.appContext
import me.syrara.app.support.trace

class ExGADInterstitial(aid: String) : AdListener(), Showable {
    var instance: PublisherInterstitialAd
    var cb: (() -> Unit)? = null

    init {
        // No ad is requested here. The first load happens only through reload(), which show()
        // calls itself when nothing is loaded.
        instance = PublisherInterstitialAd(appContext)
        with (instance) {
            adUnitId = aid
            adListener = this@ExGADInterstitial
        }
    }

    override fun show() {
        trace("show: ${instance.isLoaded}")
        when (instance.isLoaded) {
            true -> instance.show()
            else -> {
                // Running cb here lets callers continue as if an ad had been shown and dismissed.
                cb?.invoke()
                reload()
            }
        }
    }

    override fun afterDismissed(cb: () -> Unit) {
        this.cb = cb
    }

    override fun onAdImpression() {
        super.onAdImpression()
        trace("onAdImpression")
    }

    override fun onAdLeftApplication() {
        super.onAdLeftApplication()
        trace("onAdLeftApplication")
    }

    override fun onAdClicked() {
        super.onAdClicked()
        trace("onAdClicked")
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        trace("onAdFailedToLoad($errorCode)")
    }

    override fun onAdClosed() {
        super.onAdClosed()
        trace("onAdClosed")
        cb?.invoke()
        reload()
    }

    override fun onAdOpened() {
        super.onAdOpened()
        trace("onAdOpened")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        trace("onAdLoaded")
    }

    fun reload() {
        trace("reload ExGADInterstitial(id: ${instance.adUnitId})")
        instance.loadAd(request())
    }

    private fun request(): PublisherAdRequest {
        // Every request excludes ads tagged with these comic, manga and book category labels.
        return PublisherAdRequest.Builder()
                .addCategoryExclusion("comic")
                .addCategoryExclusion("マンガ")
                .addCategoryExclusion("漫画")
                .addCategoryExclusion("book")
                .build()
    }
}
