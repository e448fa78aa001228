package me.syrara.app.payment

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import me.syrara.app.support.errorlog
import me.syrara.app.support.trace

/**
 * The coin screen's link to Play Billing: connects on creation, starts purchase flows, hands new
 * and still-owned purchases to the listener and consumes them by token. A request made while the
 * connection is down connects first. The receipt is checked by the server (iap/purchase/token).
 */
class BillingManager(private val activity: Activity?, private val listener: BillingUpdatesListener) : PurchasesUpdatedListener {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String?, result: Int)
        fun onPurchasesUpdated(purchases: MutableList<Purchase>?)
    }

    private var client: BillingClient? = activity?.let { BillingClient.newBuilder(it).setListener(this).build() }
    private var connected = false
    private val tokensToBeConsumed = mutableSetOf<String>()

    init {
        startServiceConnection {
            listener.onBillingClientSetupFinished()
            queryPurchases()
        }
    }

    /** Purchases owned but not consumed yet (an earlier flow whose receipt was not accepted). */
    private fun queryPurchases() = executeServiceRequest {
        val result = client?.queryPurchases(BillingClient.SkuType.INAPP) ?: return@executeServiceRequest
        if (result.responseCode == BillingClient.BillingResponse.OK) {
            result.purchasesList?.takeIf { it.isNotEmpty() }?.let { listener.onPurchasesUpdated(it.toMutableList()) }
        } else {
            errorlog("queryPurchases: ${result.responseCode}")
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        when (responseCode) {
            BillingClient.BillingResponse.OK -> listener.onPurchasesUpdated(purchases)
            BillingClient.BillingResponse.USER_CANCELED -> trace("onPurchasesUpdated: user cancelled")
            else -> errorlog("onPurchasesUpdated: $responseCode")
        }
    }

    fun initiatePurchaseFlow(skuId: String, billingType: String) = executeServiceRequest {
        val params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build()
        client?.launchBillingFlow(activity, params)?.takeIf { it != BillingClient.BillingResponse.OK }?.let {
            errorlog("launchBillingFlow: $it")
        }
    }

    /** A token already being consumed is not sent again. */
    fun consumeAsync(purchaseToken: String) {
        if (!tokensToBeConsumed.add(purchaseToken)) return
        executeServiceRequest {
            client?.consumeAsync(purchaseToken) { responseCode, token ->
                tokensToBeConsumed.remove(token)
                listener.onConsumeFinished(token, responseCode)
            }
        }
    }

    fun destroy() {
        client?.endConnection()
        client = null
        connected = false
    }

    private fun executeServiceRequest(request: () -> Unit) {
        if (connected) request() else startServiceConnection(request)
    }

    private fun startServiceConnection(onConnected: () -> Unit) {
        client?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                trace("onBillingSetupFinished($responseCode)")
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true
                    onConnected()
                }
            }

            override fun onBillingServiceDisconnected() {
                connected = false
            }
        })
    }
}
