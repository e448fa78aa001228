package jp.co.cyrevel.man.ga.view

import android.app.Activity
import android.net.Uri
import io.repro.android.Repro
import jp.co.cyrevel.man.ga.MainActivity
import jp.co.cyrevel.man.ga.lib.AccountMgr
import me.syrara.app.ad.AdSettingManager
import net.jalnedor.appdriver.sdk.ADAService
import net.jalnedor.appdriver.server.RewardApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.LoopbackApp

/** The syrara:// commands a page sends to the app. */
@RunWith(RobolectricTestRunner::class)
class SchemeBridgeTest {

    private fun syrara(command: String, vararg params: Pair<String, String>) = Uri.parse("syrara://$command").buildUpon()
            .apply { params.forEach { (k, v) -> appendQueryParameter(k, v) } }.build().toString()

    @Test
    fun eachCommandDoesItsWork() {
        AdSettingManager.responseRawData = null
        val page = WebPage(site)

        // hasAdUnit: without a reward video to show, the page is told to hide it
        page.click(syrara("hasAdUnit", "type" to "video_reward", "ad" to "ticket0"))
        assertEquals("javascript:__hideRewardVideo();", page.shadow.lastLoadedUrl)

        // profile: the analytics user; data that is no JSON is skipped
        page.click(syrara("profile", "data" to """{"id":"u41","gender"""))
        page.click(syrara("profile", "data" to """{"id":"u42","gender":"2","mail":"u42@mail.example"}"""))
        assertEquals("u42", Repro.getUserID())

        // transfer: nothing to move from an old account, said in a dialog
        page.click(syrara("transfer"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // show_ad: the login bonus video is asked for
        page.click(syrara("show_ad", "sdk" to "lorlevik", "type" to "video_reward", "ad" to "login_bonus"))
        assertTrue(ShadowLog.getLogsForTag("Repro").any { it.msg.contains("【タップ】動画リワード_チケット画面") })

        // e-mail login: a wrong password is refused with the server's message; the right one signs in
        // (on the device session the start chain leaves)
        jp.co.cyrevel.man.ga.lib.deviceSession(LoopbackApp.server())
        LoopbackApp.server().login().addEmailUser("reader@mail.example", "standin-reader")
        page.click(syrara("login/email", "username" to "reader@mail.example", "password" to "wrong"))
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(false, AccountMgr.hasLogin)
        page.click(syrara("login/email", "username" to "reader@mail.example", "password" to "standin-reader"))
        await { AccountMgr.hasLogin == true }
        assertEquals("reader@mail.example", LoopbackApp.server().accounts().session(AccountMgr.sessionId)?.account?.mail)
        // the login status published: the app starts again at home
        assertTrue(generateSequence { page.started() }.any { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun apdOpensTheOfferWallAndSkipsItOnAWrongNumber() {
        RewardApiServer(0).use { server ->
            server.site(7, "key")
            System.setProperty("net.jalnedor.appdriver.baseUrl", server.baseUrl())
            try {
                val page = WebPage(site)
                page.click(syrara("apd", "u" to "user1", "r" to "x30", "i" to "7", "k" to "key"))
                page.click(syrara("apd", "u" to "user1", "r" to "30", "i" to "7", "k" to "key"))
                await { shadowOf(page.activity as Activity).peekNextStartedActivityForResult() != null }
                val wall = shadowOf(page.activity as Activity).nextStartedActivityForResult
                assertEquals(ADAService.REWARD_ACTIVITY_REQUEST_CODE, wall.requestCode)
                assertNull(shadowOf(page.activity as Activity).nextStartedActivityForResult)
            } finally {
                System.clearProperty("net.jalnedor.appdriver.baseUrl")
            }
        }
    }

    @Test
    fun callHandsTheMethodToTheFragment() {
        val page = WebPage("https://www.manga-viewer.example/mobileapp/android/v1/books/last_page/t/T1/", "LAST_PAGE")
        page.click(syrara("call", "method" to "jumpToPage", "pageNum" to "x"))
        assertFalse(page.activity.isFinishing)
        page.click(syrara("call", "method" to "jumpToPage", "pageNum" to "5"))
        assertTrue(page.activity.isFinishing)
        assertEquals(5, shadowOf(page.activity as Activity).resultIntent.getIntExtra("KEY_PAGE_NUM", 0))
    }
}
