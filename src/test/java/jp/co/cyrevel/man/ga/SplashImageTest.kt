package jp.co.cyrevel.man.ga

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.syrara.app.support.SPHelper
import me.syrara.app.support.SplashScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import standin.StartApp

/**
 * The splash image: listed by GET v2/splash, downloaded and kept, shown at the next start
 * until the first home page has loaded.
 */
@RunWith(RobolectricTestRunner::class)
class SplashImageTest {
    private lateinit var api: ApiServer

    /**
     * The kept names: SplashScreen holds the preferences of the first app of the test sandbox (one
     * app a process in the field), which earlier tests' starts may have filled.
     */
    @Suppress("UNCHECKED_CAST")
    private val kept by lazy {
        SplashScreen::class.java.getDeclaredField("files\$delegate").apply { isAccessible = true }.get(null) as SPHelper<List<String>>
    }

    @Before
    fun startServer() {
        api = ApiServer.start()
        kept.set(null)
    }

    @After
    fun stopServer() = api.stop()

    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), test) }.firstOrNull()
        else -> null
    }

    @Test
    fun listedImagesAreKeptAndTheNextStartShowsTheCurrentOneWithItsColourAndMoreButton() {
        StartApp.runToHome(api)
        // every listed image downloaded once, and its name kept for the next starts
        StartApp.waitFor({
            kept.get()!!.takeIf { it.containsAll(listOf("splash-current", "splash-ended")) }
        }, "the splash image names to be kept")

        // the next start: the in-date image on its background colour, with its "more" button,
        // the top layer once the start chain is done and while the first home page loads
        val main = StartApp.launch(api)
        val more = find(main.window.decorView) { it is TextView && it.text == "More" } as TextView
        val overlay = more.parent as ViewGroup
        StartApp.waitFor({ StartApp.homePage(main) }, "the first home page to be requested")
        val layers = overlay.parent as ViewGroup
        assertSame(overlay, layers.getChildAt(layers.childCount - 1))
        assertTrue(more.isShown)
        assertEquals(Color.parseColor("#2E7D9A"), (overlay.background as ColorDrawable).color)
        val image = overlay.findViewById<ImageView>(R.id.logoImage)
        StartApp.waitFor({ image.drawable }, "the kept image to be shown")
        assertEquals(Color.WHITE, more.currentTextColor)

        more.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("http://127.0.0.1/campaign/splash-current"), opened.data)

        // gone with the overlay once that page has loaded
        StartApp.toHome(main)
        assertFalse(more.isShown)
    }
}
