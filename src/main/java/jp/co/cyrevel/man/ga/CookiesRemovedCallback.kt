/*
 * Takes a Boolean result from a WebView callback and discards it.
 */
package jp.co.cyrevel.man.ga

import android.webkit.ValueCallback

internal object CookiesRemovedCallback : ValueCallback<Boolean> {
    /**
     * Ignores the value, whether true, false or null.
     */
    override fun onReceiveValue(value: Boolean?) {
    }
}
