/*
 * A function object whose invoke and dismiss both run the optional afterDismiss callback, and do
 * nothing when it is null.
 */
package me.syrara.app.ad

import android.app.Activity

internal class GADInterstitialDismissAction(
        private val afterDismiss: (() -> Unit)?,
        private val activity: Activity) : () -> Unit {

    override fun invoke() {
        this.dismiss()
    }

    fun dismiss() {
        if (null != afterDismiss) {
            afterDismiss.invoke()
        }
    }
}
