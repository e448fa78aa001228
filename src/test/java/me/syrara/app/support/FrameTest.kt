package me.syrara.app.support

import android.view.View
import android.widget.TextView
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The base activity and the fragment frame built on it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SupportTestApp::class)
class FrameTest {
    class PlainFragment : AbstractFragment() {
        override fun createContentView() = TextView(context).apply { text = "content" }
        override fun isDisposed() = disposeBag.isDisposed
        override fun dispose() = disposeBag.dispose()
    }

    @Test
    fun theFrameShowsLogoAndContentAndItsSearchItemOpensSearch() {
        val activity = Robolectric.buildActivity(AbstractActivity::class.java).setup().get()
        val fragment = PlainFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val root = fragment.requireView()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.logoImage).visibility)
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.textTitle).visibility)
        assertEquals("content", (root.findViewById<android.view.ViewGroup>(R.id.contentView).getChildAt(0) as TextView).text)
        // a hidden back arrow stays hidden when the title changes
        fragment.hideBackArrow()
        fragment.title = "title"
        assertNull(fragment.toolbar.navigationIcon)

        assertTrue(fragment.toolbar.menu.performIdentifierAction(R.id.action_search, 0))
        assertEquals(activity.getString(R.string.intent_search), shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun theActivitysBagIsEmptiedOnDestroy() {
        val controller = Robolectric.buildActivity(AbstractActivity::class.java).setup()
        val subscription = Observable.never<Unit>().subscribe()
        subscription.disposedBy(controller.get().disposeBag)
        controller.pause().stop()
        assertFalse(subscription.isDisposed)
        controller.destroy()
        assertTrue(subscription.isDisposed)
    }
}
