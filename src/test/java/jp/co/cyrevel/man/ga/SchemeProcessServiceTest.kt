package jp.co.cyrevel.man.ga

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment
import me.syrara.app.support.TABLE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import standin.StartApp

/** The syrara:// links of a page that SchemeProcessService handles (store review, app settings). */
@RunWith(RobolectricTestRunner::class)
class SchemeProcessServiceTest {
    private lateinit var api: ApiServer

    @Before
    fun startServer() {
        api = ApiServer.start()
    }

    @After
    fun stopServer() = api.stop()

    /** The page's link goes through the home tab's web view client; returns the service it started. */
    private fun follow(main: MainActivity, link: String): Intent {
        val tab = main.supportFragmentManager.fragments.filterIsInstance<BaseWebViewFragment>().first()
        val web = tab.webView.view as WebView
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertNotNull("no service started for $link", started)
        assertEquals(SchemeProcessService::class.java.name, started.component?.className)
        return started
    }

    /** Runs the service on the intent; returns the activity it opened. */
    private fun handle(intent: Intent): Intent {
        Robolectric.buildIntentService(SchemeProcessService::class.java, intent).create().handleIntent()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertNotNull(opened)
        // started from a service: a new task, or the platform refuses it
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        return opened
    }

    @Test
    fun storeReviewLinkMarksTheReviewDoneAndOpensTheStorePageAndAppSettingLinkOpensTheAppDetails() {
        val main = StartApp.runToHome(api)
        val review = handle(follow(main, "syrara://store_review"))
        assertEquals(Intent.ACTION_VIEW, review.action)
        assertEquals(Uri.parse("market://details?id=jp.co.cyrevel.man.ga"), review.data)
        assertEquals("レビュー完了", main.getSharedPreferences(TABLE.COMMON, Context.MODE_PRIVATE)
            .getString("KEY_STORE_REVIEW", null))

        val settings = handle(follow(main, "syrara://openAppSetting"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:jp.co.cyrevel.man.ga"), settings.data)
    }
}
