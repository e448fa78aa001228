package jp.co.cyrevel.man.ga.view

import android.net.Uri
import io.repro.android.Repro
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** The repro:// links of a page reach the analytics SDK. */
@RunWith(RobolectricTestRunner::class)
class ReproBridgeTest {

    private fun WebPage.repro(host: String, data: String) =
            click(Uri.parse("repro://$host").buildUpon().appendQueryParameter("data", data).build().toString())

    private fun tracked() = ShadowLog.getLogsForTag("Repro").map { it.msg }
            .filter { it.startsWith("Track ") }.map { it.substringAfter("name=").substringBefore(" ") }

    private fun recordingRequested() = ReflectionHelpers.callStaticMethod<Boolean>(
            Class.forName("io.repro.android.Session"), "isRecordingRequested")

    @Test
    fun eachHostReachesTheAnalyticsSdk() {
        val page = WebPage(site)
        val loaded = page.shadow.lastLoadedUrl
        ShadowLog.clear()

        page.repro("track", """{"name":"tap","properties":{"title":"T1"}}""")
        val content = """{"contentId":"T1","properties":{"value":"120","currency":"JPY","content_name":"Vol. 1"}}"""
        val standard = listOf("trackViewContent", "trackSearch", "trackAddToCart", "trackAddToWishlist",
                "trackInitiateCheckout", "trackAddPaymentInfo", "trackPurchase", "trackShare", "trackLead",
                "trackCompleteRegistration")
        standard.forEach { page.repro(it, content) }
        assertEquals(listOf("tap", "view_content", "search", "add_to_cart", "add_to_wishlist", "initiate_checkout",
                "add_payment_info", "purchase", "share", "lead", "complete_registration"), tracked())

        page.repro("userProfile", """{"properties":{"id":"u7","gender":"1","mail":"u7@mail.example"}}""")
        assertEquals("u7", Repro.getUserID())

        page.repro("enableRecording", "{}")
        assertEquals(true, recordingRequested())
        page.repro("disableRecording", "{}")
        assertEquals(false, recordingRequested())

        assertEquals(loaded, page.shadow.lastLoadedUrl)
    }
}
