/*
 * Error callback for a purchase step that logs the failure and posts the purchase's original JSON
 * receipt again. It dismisses the fragment's waiting dialog after either success or final failure.
 */
package me.syrara.app.payment

import com.android.billingclient.api.Purchase
import io.reactivex.rxkotlin.subscribeBy
import me.syrara.app.support.API
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorlog

class ReceiptResend(private val purchase: Purchase,
                    private val fragment: PaymentFragment) : (Throwable) -> Unit
{
    override fun invoke(error: Throwable)
    {
        // The incoming error is only logged; the post below retries up to five times before
        // onError runs.
        errorlog(error)
        // Send the receipt once more, then close the waiting dialog when done
        API.postReceiptAnyway(purchase.originalJson)
                .enqueue()
                .retry(5)
                .subscribeBy(onError = {
                    errorlog(it)
                    fragment.waitingDialog?.dismiss()
                }, onComplete = {
                    fragment.waitingDialog?.dismiss()
                })
    }
}
