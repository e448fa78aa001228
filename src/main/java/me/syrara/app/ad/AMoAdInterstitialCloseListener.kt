/*
 * When the interstitial closes, whatever its result, this runs the optional afterDismiss callback;
 * with a null callback, closing does nothing.
 */
package me.syrara.app.ad

import android.app.Activity

import com.amoad.InterstitialAd

internal class AMoAdInterstitialCloseListener(
        private val afterDismiss: (() -> Unit)?,
        private val activity: Activity) : InterstitialAd.OnCloseListener {

    override fun onClose(result: InterstitialAd.Result?) {
        if (null != afterDismiss) {
            afterDismiss.invoke()
        }
    }
}
