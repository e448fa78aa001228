package jp.co.cyrevel.man.ga.lib

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.FragmentPagerAdapter
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.subscribeBy
import jp.co.cyrevel.man.ga.APP
import jp.co.cyrevel.man.ga.MainActivity
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.SplashScreenActivity
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Accounts
import standin.ApiServer
import standin.StartApp

/** The account: the status check, the session cookie sync (syncSession) from the site's pages and logout. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var api: ApiServer
    private lateinit var account: Accounts.Account

    @Before
    fun start() {
        api = ApiServer.start()
        account = deviceSession(api)
    }

    @After
    fun stop() {
        RxJavaPlugins.setScheduleHandler(null)
        api.stop()
    }

    private fun checkStatus() {
        var done = false
        AccountMgr.checkStatus().subscribeBy(onError = { throw it }, onComplete = { done = true })
        waitUntil("the status") { done }
    }

    @Test
    fun statusStoresPremiumAndLoginAndRestartsTheAppOnlyWhenTheLoginChanges() {
        account.member = true
        account.premium = true
        checkStatus()
        assertEquals(true, AccountMgr.isPremium)
        assertEquals(true, AccountMgr.hasLogin)
        assertEquals(MainActivity::class.java.name, shadowOf(APP).nextStartedActivity.component?.className)

        checkStatus()
        assertNull("restarted though nothing changed", shadowOf(APP).nextStartedActivity)
    }

    @Test
    fun aSignInOnTheSitesPageIsTakenFromItsSessionCookieAndRestartsTheAppSignedIn() {
        val pending = countPendingRxTasks()
        val main = StartApp.runToHome(api)
        // the first page's sync asks for the start session's status: a sign-in before its answer is taken would race it
        waitUntil("the start's requests to be answered") { pending.get() == 0 }
        while (shadowOf(APP).nextStartedActivity != null) continue
        main.ui.navigation.selectedItemId = R.id.home_login
        val tab = (main.ui.viewPager.adapter as FragmentPagerAdapter).getItem(main.ui.viewPager.currentItem) as BaseWebViewFragment
        val web = tab.webView.view as WebView
        // the site's sign-in answers a member's session cookie, which the WebView keeps for the page's host
        val member = api.accounts().forDevice("signed-in-elsewhere").apply { member = true }
        val session = api.accounts().open(member)
        CookieManager.getInstance().setCookie(shadowOf(web).lastLoadedUrl, "${ApiServer.SESSION_COOKIE}=${session.id}")
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

        waitUntil("the login from the new session") { AccountMgr.hasLogin == true }
        assertEquals(session.id, AccountMgr.sessionId)
        assertEquals(MainActivity::class.java.name, shadowOf(APP).nextStartedActivity.component?.className)
    }

    @Test
    fun logoutSignsOutOnTheServerClearsTheCookiesAndRestartsAtTheSplash() {
        account.member = true
        AccountMgr.logout()
        waitUntil("the restart") { shadowOf(APP).peekNextStartedActivity() != null }
        assertEquals(SplashScreenActivity::class.java.name, shadowOf(APP).nextStartedActivity.component?.className)
        assertFalse(account.member)
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").isNullOrEmpty())
    }
}
