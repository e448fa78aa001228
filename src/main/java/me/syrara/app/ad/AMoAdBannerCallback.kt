/*
 * Shows the AMoAd banner view when an ad arrives, and hides it with GONE, so it takes no layout
 * space, when the ad is empty or fails.
 */
package me.syrara.app.ad

import android.view.View

import com.amoad.AMoAdView
import com.amoad.AdCallback

import me.syrara.app.support.trace

class AMoAdBannerCallback(private val view: AMoAdView) : AdCallback {

    override fun didReceiveEmptyAd() {
        trace("didReceiveEmptyAd")
        view.visibility = View.GONE
    }

    override fun didReceiveAd() {
        trace("didReceiveAd")
        view.visibility = View.VISIBLE
    }

    override fun didFailToReceiveAdWithError() {
        trace("didFailToReceiveAdWithError")
        view.visibility = View.GONE
    }

}
