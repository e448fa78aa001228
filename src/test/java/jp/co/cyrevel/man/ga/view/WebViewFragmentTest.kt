package jp.co.cyrevel.man.ga.view

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebSettings
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.lib.idle
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.API
import me.syrara.app.support.OPTIONAL_HEADER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The web page screen (BaseWebViewFragment in CommonActivity). */
@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {

    private fun WebPage.navigationIcon() = shadowOf(fragment.toolbar.navigationIcon).createdFromResId

    @Test
    fun aPageLoadsWithTheAppParametersShowsItsBannerRefreshesAndBackWalksHistoryThenHome() {
        AdSettingManager.responseRawData = API.getAdInventory().blockingFirst()
        val page = WebPage(site)
        val home = page.shadow.lastLoadedUrl
        OPTIONAL_HEADER.forEach { (k, v) -> assertEquals(k, v, Uri.parse(home).getQueryParameter(k)) }
        assertEquals(OPTIONAL_HEADER, page.shadow.lastAdditionalHttpHeaders)
        page.arrive()
        assertEquals(R.drawable.ic_close_white_24dp, page.navigationIcon())

        // a link to a title page: loaded with the parameters, the banner below it, a back arrow
        assertTrue(page.click(site + "book/title/12/"))
        assertEquals(Uri.parse(site + "book/title/12/").buildUpon().addAppQueryParameter().build().toString(),
                page.shadow.lastLoadedUrl)
        page.arrive()
        assertEquals(1, page.fragment.ui.adBottom.childCount)
        assertEquals(0, page.fragment.ui.adTop.childCount)
        assertEquals(R.drawable.ic_arrow_back_white_24dp, page.navigationIcon())

        // pull to refresh
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(page.fragment.ui.swipeView, "mListener").onRefresh()
        assertEquals(1, page.shadow.reloadInvocations)

        // a last page: its banner on top
        page.click("https://www.manga-viewer.example/mobileapp/android/v1/books/last_page/t/12/v/1/")
        page.arrive()
        assertEquals(1, page.fragment.ui.adTop.childCount)
        assertEquals(0, page.fragment.ui.adBottom.childCount)

        // Back (the arrow) walks the history, then leaves the page at home
        ReflectionHelpers.getField<View>(page.fragment.toolbar, "mNavButtonView").performClick()
        assertEquals(1, page.shadow.goBackInvocations)
        page.shadow.setCanGoBack(false)
        page.activity.onBackPressed()
        assertEquals(home, page.shadow.lastLoadedUrl)
        assertFalse(page.activity.isFinishing)
        page.arrive()
        page.activity.onBackPressed()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun aNoCachePageReloadsWhenItComesBackAndAnotherDoesNot() {
        val noCache = WebPage(site) { putInt("ARG_CACHE_MODE", WebSettings.LOAD_NO_CACHE) }
        val cached = WebPage(site)
        listOf(noCache, cached).forEach { it.controller.pause().stop().restart().start().resume(); idle() }
        assertEquals(WebSettings.LOAD_NO_CACHE, noCache.webView.settings.cacheMode)
        assertEquals(2, noCache.shadow.reloadInvocations)
        assertEquals(0, cached.shadow.reloadInvocations)
    }

    @Test
    fun commonActivityFinishesOnATypeItCannotHost() {
        for (type in listOf("NO_SUCH_TYPE", "DEMO")) {
            val intent = Intent(RuntimeEnvironment.getApplication(), CommonActivity::class.java).putExtra("ARG_TYPE", type)
            assertTrue(type, Robolectric.buildActivity(CommonActivity::class.java, intent).setup().get().isFinishing)
        }
    }
}
