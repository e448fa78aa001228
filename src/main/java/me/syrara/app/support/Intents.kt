/*
 * Builds implicit Intents that set only an action and extras, with no target component; the web
 * view and payment builders also put the matching fragment type under "ARG_TYPE".
 */
package me.syrara.app.support

import android.content.Intent
import android.os.Bundle

fun MainActivityIntent(extras: Bundle): Intent = Intent().apply {
    action = INTENT_ACTION.MAIN
    putExtras(extras)
}

fun WebViewIntent(url: String) = Intent().apply {
    action = INTENT_ACTION.WEB_VIEW
    putExtra("ARG_URL", url)
    putExtra("ARG_TYPE", FRAGMENT.WEB_VIEW.type)
}

fun PaymentViewIntent() = Intent().apply {
    action = INTENT_ACTION.PAYMENT
    putExtra("ARG_TYPE", FRAGMENT.PAYMENT.type)
}

fun CommonViewIntent(extras: Bundle): Intent = Intent().apply {
    action = INTENT_ACTION.COMMON
    putExtras(extras)
}
