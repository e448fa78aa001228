package me.syrara.app.support

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The app's crash handler, with the saved default handler replaced by a recording one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SupportTestApp::class)
class ApplicationExtraTest {

    @Test
    fun crashesOnTheMainAndOtherThreadsAreHandedOnceToTheSavedHandlerAndMainOnesReported() {
        val handed = mutableListOf<Pair<Thread, Throwable>>()
        val saved = ApplicationExtra.defaultErrorHandler
        ApplicationExtra.defaultErrorHandler = Thread.UncaughtExceptionHandler { t, e -> synchronized(handed) { handed += t to e } }
        try {
            val main = Looper.getMainLooper().thread
            val onMain = IllegalStateException("main")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(main, onMain)
            assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable === onMain })

            // a thread of its own group: the group hands it to the default handler, the app's
            val worker = Thread { throw IllegalArgumentException("worker") }
            worker.start()
            worker.join()

            assertEquals(listOf(main, worker), handed.map { it.first })
            assertSame(onMain, handed[0].second)
            assertEquals("worker", handed[1].second.message)
        } finally {
            ApplicationExtra.defaultErrorHandler = saved
        }
    }
}
