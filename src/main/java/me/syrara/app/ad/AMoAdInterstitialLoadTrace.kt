/*
 * A single shared load listener that only passes the ad id, result and error, null or not, to
 * trace.
 */
package me.syrara.app.ad

import com.amoad.AMoAdError
import com.amoad.AdLoadListener
import com.amoad.AdResult

import me.syrara.app.support.trace

internal object AMoAdInterstitialLoadTrace : AdLoadListener {
    override fun onLoaded(id: String?, result: AdResult?, error: AMoAdError?) {
        trace("com.amoad.InterstitialAd.loadCB($id, $result, $error)")
    }
}
