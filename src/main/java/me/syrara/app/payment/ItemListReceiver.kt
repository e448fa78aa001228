/*
 * Handles an item-list response: fills the fragment's adapter, shows the response text, makes it
 * open the link on click, then hides the loading state.
 */
package me.syrara.app.payment

import me.syrara.app.support.IAPResponse
import me.syrara.app.support.WebViewIntent

class ItemListReceiver(private val fragment: PaymentFragment): Function1<IAPResponse, Unit>
{
    override fun invoke(response: IAPResponse)
    {
        fragment.adapter.setData(response)
        fragment.ui.descriptionView.text = response.text
        fragment.ui.descriptionView.setOnClickListener {
            // A null textLink makes the click do nothing.
            response.textLink?.let { WebViewIntent("https://www.appsite.example" + it) }?.let {
                fragment.startActivity(it)
            }
        }
        fragment.hideLoading()
    }
}
