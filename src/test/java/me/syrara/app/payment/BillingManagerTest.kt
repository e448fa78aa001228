package me.syrara.app.payment

import android.app.Activity
import android.os.Looper.getMainLooper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.TestBilling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** BillingManager over the Play Billing stand-in: unpaid hands nothing on; a paid purchase is handed on and consumed once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BillingManagerTest {
    private class Recorder : BillingManager.BillingUpdatesListener {
        var setups = 0
        val purchases = mutableListOf<Purchase>()
        val consumed = mutableListOf<Pair<String?, Int>>()
        override fun onBillingClientSetupFinished() { setups++ }
        override fun onConsumeFinished(token: String?, result: Int) { consumed += token to result }
        override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) { this.purchases += purchases.orEmpty() }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private fun idle() = shadowOf(getMainLooper()).idle()

    @After
    fun reset() = TestBilling.reset()

    @Test
    fun unpaidFlowHandsNothingOnAndPaidPurchaseIsConsumedOnce() {
        val recorder = Recorder()
        val manager = BillingManager(activity, recorder)
        idle()
        assertEquals(1, recorder.setups)

        manager.initiatePurchaseFlow("coin_100", BillingClient.SkuType.INAPP)
        idle()
        assertEquals(0, recorder.purchases.size)

        TestBilling.setPaid(true)
        manager.initiatePurchaseFlow("coin_100", BillingClient.SkuType.INAPP)
        idle()
        val token = recorder.purchases.single().also { assertEquals("coin_100", it.sku) }.purchaseToken
        manager.consumeAsync(token)
        manager.consumeAsync(token)
        idle()
        assertEquals(listOf(token to BillingClient.BillingResponse.OK), recorder.consumed)
    }

    @Test
    fun anOwnedUnconsumedPurchaseIsHandedOnAtSetup() {
        TestBilling.setPaid(true)
        val first = Recorder()
        BillingManager(activity, first).run { idle(); initiatePurchaseFlow("coin_500", BillingClient.SkuType.INAPP); idle(); destroy() }

        val second = Recorder()
        BillingManager(activity, second)
        idle()
        assertEquals(first.purchases.single().purchaseToken, second.purchases.single().purchaseToken)
    }
}
