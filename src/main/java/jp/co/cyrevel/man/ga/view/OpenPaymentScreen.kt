/*
 * Catches payment URLs and opens the native payment screen instead of the web page. When the URL
 * string starts with any listed address, the screen launch is registered with runWhenDecide. The
 * chain is then cancelled with the Payment reason. The query parameters decide which bundle is
 * built.
 */
package jp.co.cyrevel.man.ga.view

import me.syrara.app.payment.PaymentFragment
import me.syrara.app.support.unwrap

// Payment pages are opened in the app's own payment screen instead of the web view.
internal object OpenPaymentScreen : (UriChain) -> Unit {
    override fun invoke(uriChain: UriChain) {
        val urlStr = uriChain.url.toString()
        val paymentBaseUrls = arrayOf(
            "https://www.comicreader.example/mobileapp/android/payment/confirm",
            "https://www.comicreader.example/mobileapp/android/payment/payjp",
            "https://www.comicreader.example/mobileapp/android/payment/gmopg",
            "https://www.comicreader.example/payment/confirm",
            "https://www.comicreader.example/payment/payjp",
            "https://www.comicreader.example/payment/gmopg",
            "https://www.comicreader.example/mobileapp/in_app_purchase"
        )
        // The match is by prefix on the full URL string, so query strings and deeper paths under
        // these addresses also match.
        if (paymentBaseUrls.any(urlStr::startsWith)) {
            uriChain.runWhenDecide { context ->
                if (uriChain.url.queryParameterNames.containsAll(listOf("v", "t"))) {
                    val titleCode = uriChain.url.getQueryParameter("t")
                    // A non-numeric v, for example v=abc, gives a null version here.
                    val version = uriChain.url.getQueryParameter("v")?.toIntOrNull()
                    unwrap(titleCode, version) { nonNullTitleCode, nonNullVersion ->
                        CommonActivity.start(context, PaymentFragment.createBundle(nonNullTitleCode, nonNullVersion,
                                uriChain.url.getQueryParameter("s")?.toIntOrNull()))
                    }
                } else {
                    CommonActivity.start(context, PaymentFragment.createBundle())
                }
            }
            // Cancellation comes right after registering the deferred launch.
            uriChain.cancel(UriChain.Reason.Payment)
        }
    }
}
