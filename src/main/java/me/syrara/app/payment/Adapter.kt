/*
 * Lists in-app purchase items in a RecyclerView and starts a purchase for a chosen one. setData
 * supplies the items and redraws the list. Each bound row gets a callback that runs createOrder
 * with the item's id. createOrder shows a wait dialog, requests an order id from the server and
 * stores it. It then passes the product id to BillingManager to begin the purchase flow.
 */
package me.syrara.app.payment

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxkotlin.subscribeBy

import me.syrara.app.support.API
import me.syrara.app.support.AbstractActivity
import me.syrara.app.support.IAPResponse
import me.syrara.app.support.ObjectAlreadyReleasedException
import me.syrara.app.support.createWaitDialog
import me.syrara.app.support.disposedBy
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorHandler
import me.syrara.app.support.sp
import me.syrara.app.support.unwrap
import me.syrara.app.support.weak

class Adapter(context: Context, manager: BillingManager) : RecyclerView.Adapter<VH>() {
    /**
     * Both references come through the weak delegate and may be null, so every use goes through a
     * safe call.
     */
    private val context: Context? by weak(context)
    private val manager: BillingManager? by weak(manager)
    private var data: IAPResponse? = null
    private var orderId: String? by sp("KEY_ORDER_ID", "")

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
        return context?.let {
            VH(it, parent)
        } ?: throw ObjectAlreadyReleasedException(Context::class)
    }

    /**
     * The count is zero until setData has been called.
     */
    override fun getItemCount(): Int = data?.list?.size ?: 0

    override fun onBindViewHolder(holder: VH, i: Int) {
        data?.list?.get(i)?.run {
            unwrap(name, amount, id) { a, b, c ->
                holder.bind(a, b) {
                    createOrder(c)
                }
            }
        }
    }

    /**
     * Returns null and does nothing when the context is gone. A failed request is retried up to 5
     * more times. The orderId check runs after retry, so a missing id goes straight to onError and
     * is not retried.
     */
    fun createOrder(id: String): Unit? {
        return context?.let {
            it.createWaitDialog { w ->
                w.show()
                API.postCreateOrder()
                    .enqueue()
                    .retry(5)
                    .map { it.orderId ?: throw NullPointerException() }
                    .subscribeBy(
                        onError    = { w.dismiss(); context?.errorHandler(it)?.show() },
                        onComplete = { w.dismiss() },
                        onNext     = {
                            orderId = it
                            manager?.initiatePurchaseFlow(id, "inapp")
                        }
                    )
                    // dropped when the screen's activity is destroyed
                    .also { s -> (it as? AbstractActivity)?.let { a -> s.disposedBy(a.disposeBag) } }
            }
            Unit
        }
    }

    fun setData(raw: IAPResponse) {
        data = raw
        notifyDataSetChanged()
    }
}
