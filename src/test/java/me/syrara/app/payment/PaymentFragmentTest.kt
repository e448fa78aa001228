package me.syrara.app.payment

import android.os.Looper.getMainLooper
import android.webkit.CookieManager
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.TestBilling
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import jp.co.cyrevel.man.ga.comic.ComicViewerFragment
import jp.co.cyrevel.man.ga.lib.waitUntil
import jp.co.cyrevel.man.ga.view.CommonActivity
import jp.co.cyrevel.man.ga.view.WebPage
import me.syrara.app.support.AbstractActivity
import me.syrara.app.support.BASE_URL
import me.syrara.app.support.SP_KEY
import me.syrara.app.support.sp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.Accounts
import standin.ApiServer

/** The coin screen against the stand-in API server (signed in) and the Play Billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentFragmentTest {
    private val server = ApiServer.start()
    private lateinit var account: Accounts.Account
    private val storedOrder = sp("KEY_ORDER_ID", "")

    @Before
    fun signIn() {
        SP_KEY.set(SP_KEY.SCHEME, "http://")
        SP_KEY.set(SP_KEY.HOST, "127.0.0.1:${server.port()}")
        account = server.accounts().forDevice("device-1")
        CookieManager.getInstance().setCookie(BASE_URL + "mobileapp/android/", "sessionid=" + server.accounts().open(account).id)
    }

    @After
    fun tearDown() {
        RxJavaPlugins.setIoSchedulerHandler(null)
        server.stop()
        TestBilling.reset()
    }

    private fun await(what: String, done: () -> Boolean) = waitUntil(what, 10_000, done)

    private val screen by lazy { Robolectric.buildActivity(AbstractActivity::class.java).setup() }
    private val activity get() = screen.get()

    private fun open(bundle: android.os.Bundle) = PaymentFragment(bundle).also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
        await("the item list") { it.ui.recycler.findViewHolderForAdapterPosition(0) != null }
    }

    private fun PaymentFragment.tap(position: Int) =
        ui.recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun unpaidTheListAndLinkShowAndATapOrdersButThePurchaseIsCancelled() {
        val fragment = open(PaymentFragment.createBundle())
        assertTrue(fragment.ui.descriptionView.text.startsWith("購入したコインは"))
        val row = fragment.ui.recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("100コイン", row.findViewById<android.widget.TextView>(R.id.textView).text)
        assertEquals("￥120", row.findViewById<android.widget.TextView>(R.id.costView).text)

        fragment.ui.descriptionView.performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(activity.getString(R.string.intent_web_view), web.action)
        assertEquals("https://www.appsite.example/help/coin", web.getStringExtra("ARG_URL"))
        assertEquals("WEB_VIEW", web.extras!!.getString("ARG_TYPE"))

        fragment.tap(0)
        await("the cancel message") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text?.toString() == activity.getString(R.string.purchase_cancelled) }
        assertTrue(server.payment().orderOpen(storedOrder.get()))
        assertEquals(0, server.payment().coins(account))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun paidAPaymentLinkOpensTheCoinScreenWhosePurchaseIsCreditedAndConsumedThenCoinsOpenTheStoryInTheViewer() {
        TestBilling.setPaid(true)
        val page = WebPage(BASE_URL + "mobileapp/android/")
        assertTrue(page.click("https://www.comicreader.example/mobileapp/android/payment/confirm?t=standin-rtl&v=2&s=3"))
        val coins = Robolectric.buildActivity(CommonActivity::class.java, page.started()).setup().get()
        val fragment = coins.supportFragmentManager.fragments.single() as PaymentFragment
        await("the item list") { fragment.ui.recycler.findViewHolderForAdapterPosition(0) != null }
        fragment.tap(0)
        await("the viewer") { shadowOf(coins).peekNextStartedActivity() != null }

        val intent = shadowOf(coins).nextStartedActivity
        assertEquals(coins.getString(R.string.intent_common), intent.action)
        val args = intent.extras!!
        assertEquals(listOf("COMIC_VIEWER", "standin-rtl", 2, 3, 1, false), listOf(args.getString("ARG_TYPE"),
            args.getString("ARG_TITLE_CODE"), args.getInt("ARG_VOLUME_ID"), args.getInt("ARG_STORY_NUM"),
            args.getInt("ARG_PAGE_NUM"), args.getBoolean("ARG_FREE", true)))
        assertTrue(coins.isFinishing)
        // 100 coins bought, 60 spent on the story; the order is closed and no longer kept
        assertEquals(40, server.payment().coins(account))
        assertEquals("", storedOrder.get())
        val viewer = Robolectric.buildActivity(CommonActivity::class.java, intent).setup().get()
            .supportFragmentManager.fragments.single() as ComicViewerFragment
        await("the story") { viewer.title == "Stand-in right to left" }
    }

    @Test
    fun theCoinConsumesAnswerAfterTheScreenIsGoneIsDropped() {
        server.payment().credit(account, 100)
        val fragment = open(PaymentFragment.createBundle("standin-rtl", 2, 3))
        // the request is made at once; its answer waits on the main thread
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        fragment.onConsumeFinished("token", BillingClient.BillingResponse.OK)
        assertEquals(40, server.payment().coins(account))
        screen.pause().stop().destroy()
        shadowOf(getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").none { it.throwable is IllegalStateException })
    }

    @Test
    fun aPurchaseWhoseTokenIsRefusedIsRecordedAndTheWaitEnds() {
        // an earlier flow left a purchase unconsumed, and its order is unknown to the server
        TestBilling.setPaid(true)
        val earlier = mutableListOf<Purchase>()
        BillingManager(activity, object : BillingManager.BillingUpdatesListener {
            override fun onBillingClientSetupFinished() {}
            override fun onConsumeFinished(token: String?, result: Int) {}
            override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) { earlier += purchases.orEmpty() }
        }).run { initiatePurchaseFlow("coin_500", BillingClient.SkuType.INAPP); await("the earlier purchase") { earlier.isNotEmpty() }; destroy() }
        storedOrder.set("ORDER-GONE")

        val fragment = open(PaymentFragment.createBundle())
        await("the receipt record") { server.payment().receipts().isNotEmpty() }
        assertEquals(listOf(earlier.single().originalJson), server.payment().receipts())
        await("the wait dialog to close") { fragment.waitingDialog?.isShowing == false }
        assertEquals(0, server.payment().coins(account))
    }
}
