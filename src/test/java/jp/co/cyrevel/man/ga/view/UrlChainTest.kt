package jp.co.cyrevel.man.ga.view

import android.content.Intent
import jp.co.cyrevel.man.ga.SplashScreenActivity
import me.syrara.app.support.URL_LOGIN_TWITTER
import me.syrara.app.support.URL_SIGNUP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every link of a page goes through UrlDecidedChainController, in its order. */
@RunWith(RobolectricTestRunner::class)
class UrlChainTest {

    private fun WebPage.opens(url: String): Intent {
        val loaded = shadow.lastLoadedUrl
        assertTrue(click(url))
        assertEquals("the page must stay", loaded, shadow.lastLoadedUrl)
        return started()!!
    }

    private fun WebPage.loads(url: String, expected: String = url) {
        assertTrue(click(url))
        assertEquals(expected.substringBefore("?"), shadow.lastLoadedUrl.substringBefore("?"))
        assertNull(started())
    }

    @Test
    fun eachKindOfLinkGoesWhereItsDecisionSends() {
        val page = WebPage(site)

        val signup = page.opens(URL_SIGNUP + "form/")
        assertEquals(Intent.ACTION_VIEW, signup.action)
        assertEquals(URL_SIGNUP + "form/", signup.dataString)

        assertEquals("LOGIN", page.opens(URL_LOGIN_TWITTER).getStringExtra("ARG_TYPE"))

        page.opens("https://www.comicreader.example/mobileapp/android/payment/confirm?t=T1&v=2&s=3").run {
            assertEquals("PAYMENT", getStringExtra("ARG_TYPE"))
            assertEquals("T1", getStringExtra("ARG_TITLE_CODE"))
            assertEquals(2, getIntExtra("ARG_VOLUME_ID", 0))
            assertEquals(3, getIntExtra("ARG_STORY_NUM", 0))
        }

        // viewer links: t free, st paid
        page.opens(site + "bv/t/T1/v/2/s/3/p/4").run {
            assertEquals("COMIC_VIEWER", getStringExtra("ARG_TYPE"))
            assertEquals("T1", getStringExtra("ARG_TITLE_CODE"))
            assertEquals(listOf(2, 3, 4), listOf("ARG_VOLUME_ID", "ARG_STORY_NUM", "ARG_PAGE_NUM").map { getIntExtra(it, 0) })
            assertEquals(true, getBooleanExtra("ARG_FREE", false))
        }
        assertEquals(false, page.opens(site + "bv/st/T2").getBooleanExtra("ARG_FREE", true))

        page.loads(site + "bv/ht/T1")
        page.loads("https://www.comicreader.example/book/title/9/",
                "https://www.comicreader.example/mobileapp/android/book/title/9/")

        // logout: the server's session closed, the cookies dropped, the app started again
        assertTrue(page.click("https://www.comics-app.example/logout"))
        var restart: Intent? = null
        await { restart = page.started(); restart != null }
        assertEquals(SplashScreenActivity::class.java.name, restart!!.component?.className)
    }

    @Test
    fun theFirstDecisionTakesTheLinkAndTheRewriteComesLast() {
        val page = WebPage(site)
        // allowed before the prefix rewrite: loaded as it is
        page.loads("https://www.comicreader.example/bv/ht/T1")
        // a viewer link on the site without the prefix opens the viewer rather than being rewritten
        assertEquals("COMIC_VIEWER", page.opens("https://www.comicreader.example/bv/t/T1").getStringExtra("ARG_TYPE"))
        // the bridges come first: a bridge link is never loaded, whatever its path
        val loaded = page.shadow.lastLoadedUrl
        assertTrue(page.click("syrara://nothing/bv/t/T1"))
        assertTrue(page.click("repro://nothing/mobileapp/android/login/twitter/"))
        assertEquals(loaded, page.shadow.lastLoadedUrl)
        assertNull(page.started())
    }
}
