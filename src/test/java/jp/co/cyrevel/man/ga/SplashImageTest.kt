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
import me.syrara.app.support.SP_KEY
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.ApiServer
import standin.StartApp

/**
 * The splash image (A2): listed by GET v2/splash, downloaded and kept, shown at the next start.
 * Native graphics decode and draw the image for real, and give the test a sandbox of its own:
 * SplashScreen keeps the preferences and folder of the first app it meets in a sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashImageTest {
    private lateinit var api: ApiServer

    @Before
    fun startServer() {
        api = ApiServer.start()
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
            SP_KEY.get(SP_KEY.SPLASH_FILES, listOf<String>())!!.takeIf { it.containsAll(listOf("splash-current", "splash-ended")) }
        }, "the splash image names to be kept")

        // the next start: the in-date image on its background colour, with its "more" button
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next = StartApp.waitFor({ shadowOf(splash).nextStartedActivity }, "the splash to start MainActivity")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val more = find(main.window.decorView) { it is TextView && it.text == "More" } as TextView
        val overlay = more.parent as ViewGroup
        assertEquals(Color.parseColor("#2E7D9A"), (overlay.background as ColorDrawable).color)
        val image = overlay.findViewById<ImageView>(R.id.logoImage)
        StartApp.waitFor({ image.drawable }, "the kept image to be shown")
        assertEquals(Color.WHITE, more.currentTextColor)

        more.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("http://127.0.0.1/campaign/splash-current"), opened.data)
    }
}
