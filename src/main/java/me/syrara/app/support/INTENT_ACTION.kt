/*
 * Intent action strings read from string resources once, when the object is first used, so
 * appContext must be set before any of them is read.
 */
package me.syrara.app.support

import androidx.annotation.StringRes

object INTENT_ACTION {
    val MAIN = resolveString(R.string.intent_main)
    val WEB_VIEW = resolveString(R.string.intent_web_view)
    val COMMON = resolveString(R.string.intent_common)
    val SEARCH = resolveString(R.string.intent_search)
    val PAYMENT = resolveString(R.string.intent_payment)

    private fun resolveString(@StringRes id: Int): String {
        return appContext.run { resources.getString(id) }
    }
}
