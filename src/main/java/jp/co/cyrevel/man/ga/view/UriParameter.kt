/*
 * Reads query values from a rebuilt Uri, yielding null when a key is absent or the lookup throws.
 */
package jp.co.cyrevel.man.ga.view

import android.net.Uri

class UriParameter(uri: Uri) {
    val uri: Uri = uri.buildUpon().build()
    fun param(key: String): String? = try {
        uri.getQueryParameter(key)
    } catch (e: Exception) {
        null
    }
}
