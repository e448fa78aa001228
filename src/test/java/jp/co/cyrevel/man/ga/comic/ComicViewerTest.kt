package jp.co.cyrevel.man.ga.comic

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amoad.AMoAdView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import io.reactivex.plugins.RxJavaPlugins
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.view.CommonActivity
import me.syrara.app.ad.AdSettingManager
import me.syrara.app.support.API
import me.syrara.app.support.BookViewerResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import jp.co.cyrevel.man.ga.lib.AccountMgr
import jp.co.cyrevel.man.ga.lib.countPendingRxTasks
import standin.LoopbackApp
import java.io.File
import java.net.URL
import java.time.Duration

/** The comic viewer against the stand-in API server the test app starts on (LoopbackApp). */
@RunWith(RobolectricTestRunner::class)
class ComicViewerTest {
    private val server = LoopbackApp.server()

    @Before
    fun inventory() {
        premium(false)
        AdSettingManager.responseRawData = API.getAdInventory().blockingFirst()
    }

    /** The reader's premium flag as the account status stores it. */
    private fun premium(on: Boolean) =
        ReflectionHelpers.callInstanceMethod<Unit>(AccountMgr, "setPremium", ClassParameter.from(Boolean::class.javaObjectType, on))

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Lets answers already sent reach the main thread (half a second). */
    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    private fun open(titleCode: String, pageNum: Int = 1): ActivityController<CommonActivity> = Robolectric.buildActivity(
        CommonActivity::class.java,
        CommonActivity.intent(RuntimeEnvironment.getApplication(), ComicViewerFragment.createBundle(titleCode, pageNum = pageNum))
    ).setup()

    private fun viewer(a: Activity) = (a as CommonActivity).supportFragmentManager.fragments.single() as ComicViewerFragment

    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    private fun lastPageRequest(a: Activity) = shadowOf(a).nextStartedActivityForResult.also {
        assertEquals("LAST_PAGE", it.intent.getStringExtra("ARG_TYPE"))
    }

    @Test
    fun readsARightToLeftBookToTheLastPage() {
        val activity = open("standin-rtl").get()
        val root = viewer(activity).requireView()
        waitFor("the pager") { root.all<RtlViewPager>().isNotEmpty() }
        val pager = root.all<RtlViewPager>().single()
        val label = root.findViewById<TextView>(R.id.pageView)
        val seek = root.findViewById<SeekBar>(R.id.seekBar)
        // page 1 is the last pager item: right to left
        assertEquals(3, pager.adapter!!.count)
        assertEquals(2, pager.currentItem)
        assertEquals("1 / 3", label.text.toString())
        assertEquals(0, seek.progress)
        waitFor("page 1 drawn") { pager.all<SubsamplingScaleImageView>().any { it.hasImage() } }

        // a tap on the page toggles full screen
        val page = pager.all<SubsamplingScaleImageView>().first()
        page.performClick()
        assertEquals(View.GONE, viewer(activity).baseUI.appBar.visibility)
        page.performClick()
        assertEquals(View.VISIBLE, viewer(activity).baseUI.appBar.visibility)

        pager.currentItem = 0
        assertEquals("3 / 3", label.text.toString())
        assertEquals(2, seek.progress)
        // a swipe past the last page opens the last page screen for this story
        val t = SystemClock.uptimeMillis()
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200f, 100f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        val request = lastPageRequest(activity)
        assertTrue(request.intent.getStringExtra("ARG_URL")!!.endsWith("/last_page/t/standin-rtl/v/1/s/1"))

        // its jumpToPage jumps
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("ARG_FLAG", ComicViewerFragment.JUMP_TO).putExtra("KEY_PAGE_NUM", 2))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        assertEquals("2 / 3", label.text.toString())
    }

    @Test
    fun readsATopToBottomBookToTheLastPageAndAnotherStoryReplacesIt() {
        val controller = open("standin-ttb")
        val activity = controller.get()
        val root = viewer(activity).requireView()
        waitFor("the list") { root.all<RecyclerView>().isNotEmpty() }
        val list = root.all<RecyclerView>().single()
        assertEquals(3, list.adapter!!.itemCount)
        list.scrollToPosition(2)
        waitFor("the last page drawn") {
            (list.findViewHolderForAdapterPosition(2) as? ComicTTBViewController.VH)?.imageView?.hasImage() == true
        }

        // the menu opens the last page screen; a viewer link there opens another story here
        viewer(activity).actionMenuOnClick!!(RoboMenuItem(R.id.action_last_page))
        val request = lastPageRequest(activity)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtras(ComicViewerMeta("standin-rtl").toBundle()).putExtra("ARG_FLAG", ComicViewerFragment.UPDATE_META))
        waitFor("the other story") { root.all<RtlViewPager>().isNotEmpty() }
        assertTrue(root.all<RecyclerView>().isEmpty())

        // leaving the viewer sends the read history of the free story
        val before = server.books().loads().size
        controller.pause().stop()
        waitFor("the read history") { server.books().loads().size > before }
        val load = server.books().loads().last()
        assertEquals("free", load["endpoint"])
        assertEquals("standin-rtl", load["title_code"])
    }

    @Test
    fun footerBannerOnlyForNonPremiumReaders() {
        var root = viewer(open("standin-rtl").get()).requireView()
        waitFor("the pager") { root.all<RtlViewPager>().isNotEmpty() }
        assertEquals(1, root.all<AMoAdView>().size)

        premium(true)
        root = viewer(open("standin-rtl").get()).requireView()
        waitFor("the pager") { root.all<RtlViewPager>().isNotEmpty() }
        assertTrue(root.all<AMoAdView>().isEmpty())
    }

    /** Real pixels need the native graphics mode (Robolectric's native runtime). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pageTilesArePutBackInOrder() {
        val res: BookViewerResponse = API.getBookPages("", "standin-rtl", 1, 1, 1).blockingFirst()
        res.pageList!!.forEachIndexed { i, raw ->
            val url = res.volumeUrl + "/" + raw.url
            val page = ComicBookPage(i, res.blockLength!!, raw, url)
            var restored: Bitmap? = null
            page.download(RuntimeEnvironment.getApplication()).subscribe { restored = it }
            waitFor("page ${raw.num}") { restored != null }
            val original = File("stubs/server/data/books/page${raw.num}.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            val served = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            val centres = (0 until 3).flatMap { x -> (0 until 4).map { y -> x * 16 + 8 to y * 16 + 8 } }
            assertNotEquals(centres.map { original.getPixel(it.first, it.second) }, centres.map { served.getPixel(it.first, it.second) })
            assertEquals(centres.map { original.getPixel(it.first, it.second) }, centres.map { restored!!.getPixel(it.first, it.second) })
        }
    }

    @Test
    fun historyIsSentEveryTenNewPagesThenCountsAgain() {
        val meta = ComicViewerMeta("history-rule", free = false)
        val loads = server.books().loads()
        // flush what earlier viewers counted
        HistoryUtil.send(meta)
        waitFor("the flush") { loads.any { it["title_code"] == "history-rule" } }
        settle()
        loads.clear()

        (0 until 10).forEach { HistoryUtil.read(it, meta) }
        waitFor("the tenth page sent") { loads.size == 1 }
        assertEquals("10", loads[0]["server"])
        assertEquals("paid", loads[0]["endpoint"])
        settle()

        // a page read again counts no more
        listOf(3, 10, 11).forEach { HistoryUtil.read(it, meta) }
        HistoryUtil.send(meta)
        waitFor("the rest sent") { loads.size >= 2 }
        settle()
        assertEquals(listOf("10", "2"), loads.map { it["server"] })

        // a refused request keeps its pages for the next one
        val pending = countPendingRxTasks()
        server.refused = "GET api/viewer/pageload/"
        listOf(12, 13).forEach { HistoryUtil.read(it, meta) }
        HistoryUtil.send(meta)
        waitFor("the refusal") { pending.get() == 0 }
        RxJavaPlugins.setScheduleHandler(null)
        server.refused = null
        HistoryUtil.send(meta)
        waitFor("the kept pages sent") { loads.size >= 3 }
        assertEquals("2", loads[2]["server"])
    }
}
