package jp.co.cyrevel.man.ga

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.AdInventoryResponse
import me.syrara.app.support.DeviceInfoHelper
import me.syrara.app.support.INTENT_ACTION
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.ApiServer
import standin.StartApp

/** The start: SKMApp, SplashScreenActivity, then MainActivity's start chain to its home pager. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var api: ApiServer

    @Before
    fun startServer() {
        api = ApiServer.start()
    }

    @After
    fun stopServer() = api.stop()

    private fun homeTabs(main: MainActivity) =
        main.supportFragmentManager.fragments.filterIsInstance<BaseWebViewFragment>()

    /** An intent delivered to the running (singleTask) MainActivity. */
    private fun newIntent(main: MainActivity, intent: Intent) =
        ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent", ClassParameter.from(Intent::class.java, intent))

    @Test
    fun firstStartMakesTheDeviceAccountAndShowsTheSignedOutHomeTabsOnTheHostSetting() {
        val main = StartApp.runToHome(api)

        // the device account made and logged in on the first attempt, the device info sent with it
        val account = api.accounts().byUid(DeviceInfoHelper.uid)
        assertNotNull("no device account", account)
        assertEquals(DeviceInfoHelper.deviceId, account!!.did)
        assertTrue(account.deviceInfo.isNotEmpty())
        // the ad inventory stored
        assertEquals("standin-amoad-last-page",
            AdSettingManager.getAdvertiseId(AdInventoryResponse.Sdk.AMOAD, AdInventoryResponse.Type.LAST_PAGE))
        // one tab per item of the signed-out menu, each a page of the site on the host setting
        val site = api.baseUrl() + "mobileapp/android/"
        assertEquals(listOf(site, site + "ranking/", site + "book/new/", site + "login/"),
            homeTabs(main).map { it.baseUrl?.substringBefore("?") })
    }

    @Test
    fun mainActionOpensASitePathInTheCurrentTabAndTakesItBackHome() {
        val main = StartApp.runToHome(api)
        val current = homeTabs(main).first { it.baseUrl?.substringBefore("?") == api.baseUrl() + "mobileapp/android/" }
        val web = shadowOf(current.webView.view as WebView)

        newIntent(main, Intent(INTENT_ACTION.MAIN).putExtra("ARG_URL", "/book/search/?keyword=cat"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith(api.baseUrl() + "mobileapp/android/book/search/?keyword=cat"))

        newIntent(main, Intent(INTENT_ACTION.MAIN).putExtra("ARG_BACK_TO_HOME", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(current.appBaseUrl, web.lastLoadedUrl)
    }
}
