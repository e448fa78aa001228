/*
 * On a load failure, calls the base handler, logs the error code and hides the banner with GONE; a
 * successful load leaves visibility as it was.
 */
package me.syrara.app.ad

import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdView

import me.syrara.app.support.errorlog

class GADBannerListener(private val view: PublisherAdView) : AdListener() {

    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        errorlog("onAdFailedToLoad($errorCode)")
        view.visibility = View.GONE
    }
}
