package me.syrara.app.ad

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import com.amoad.AMoAdView
import com.amoad.InterstitialAd
import com.amoad.server.AdServer
import jp.co.cyrevel.man.ga.MainActivity
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment
import jp.co.cyrevel.man.ga.view.CommonActivity
import jp.co.cyrevel.man.ga.view.UriParameter
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.TestMaio
import me.syrara.app.support.AdInventoryResponse
import me.syrara.app.support.DeviceInfoHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import standin.ApiServer
import standin.StartApp

/** Reward videos from syrara://show_ad and the interstitials and banners, on the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class RewardVideoTest {
    private lateinit var api: ApiServer
    private lateinit var amoad: AdServer
    private lateinit var main: MainActivity

    @Before
    fun start() {
        api = ApiServer.start()
        amoad = AdServer(0)
        amoad.putAd("standin-amoad-last-page", "<p>ad</p>")
        System.setProperty("com.amoad.adServerUrl", amoad.url())
        main = StartApp.runToHome(api)
    }

    @After
    fun stop() {
        TestMaio.setSkip(false)
        System.clearProperty("com.amoad.adServerUrl")
        amoad.close()
        api.stop()
    }

    private fun showAd(query: String) {
        val tab = main.supportFragmentManager.fragments.filterIsInstance<BaseWebViewFragment>().first()
        val uri = Uri.parse("syrara://show_ad?sdk=lorlevik&type=video_reward&$query")
        tab.showAd("lorlevik", "video_reward", uri.getQueryParameter("ad")!!, UriParameter(uri))
    }

    private fun dialogTitled(title: String) = StartApp.waitFor({
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing && it.titleView.text.toString() == title }
    }, "a dialog titled $title")

    private fun rewards() = api.reward().rewards(DeviceInfoHelper.uid)

    @Test
    fun loginBonusPlaysMaioPostsTheRewardAndShowsTheMessage() {
        showAd("ad=login_bonus")
        dialogTitled("Login bonus received (1 rewards so far)")
        assertEquals(listOf("standin-maio-zone-login"), rewards().map { it.unitId })
    }

    /** maio cannot show: the ticket's video comes from the rewarded-video core, then the viewer opens. */
    @Test
    fun ticketFallsBackToTheCoreAndOpensTheViewer() {
        ReflectionHelpers.setStaticField(MaioAds::class.java, "sMediaId", null)
        showAd("ad=ticket0&title_code=T1&volume=2&story=3&page=0&free=true")
        val viewer = StartApp.waitFor({ shadowOf(main).nextStartedActivity }, "the viewer")
        assertEquals(CommonActivity::class.java.name, viewer.component!!.className)
        val reward = rewards().single()
        assertEquals(listOf("1000", "2002", "T1", "3"),
            listOf(reward.groupId, reward.unitId, reward.titleCode, reward.story.toString()))
    }

    /** A skipped video ends the wait with the error dialog and posts no reward. */
    @Test
    fun skippedVideoShowsTheErrorAndPostsNoReward() {
        TestMaio.setSkip(true)
        showAd("ad=login_bonus")
        dialogTitled(main.getString(R.string.error))
        assertEquals(0, rewards().size)
    }

    /** reloadAd at start loaded the AMoAd interstitial; showing it, or nothing, always ends in afterDismiss. */
    @Test
    fun interstitialsAlwaysEndInAfterDismissAndBannersAreGiven() {
        StartApp.waitFor({ InterstitialAd.isLoaded("standin-amoad-last-page").takeIf { it } }, "the AMoAd interstitial")
        var dismissed = 0
        AdSettingManager.showInterstitial(main, AdInventoryResponse.Type.LAST_PAGE) { dismissed++ }
        val shown: Dialog = ShadowDialog.getLatestDialog()
        assertEquals(0, dismissed)
        shown.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // An interstitial of another SDK has nothing to show but still ends
        AdSettingManager.responseRawData!!.adInventory!!.first { it.type == AdInventoryResponse.Type.LAST_PAGE }
            .sdk = AdInventoryResponse.Sdk.ADMOB
        AdSettingManager.showInterstitial(main, AdInventoryResponse.Type.LAST_PAGE) { dismissed++ }
        assertEquals(2, dismissed)
        assertTrue(AdSettingManager.getBanner(main, AdInventoryResponse.Type.TITLE_PAGE_FOOTER,
            AdInventoryResponse.Format.BANNER) is AMoAdView)
    }
}
