package me.syrara.app.support

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ApiServer
import standin.StartApp

/** A remote log entry sent to the API server's report/log. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SupportTestApp::class)
class RemoteLogTest {

    @Test
    fun aPostedLogIsKeptByTheServerThenTheBlockRuns() {
        val api = ApiServer.start()
        try {
            SP_KEY.set(SP_KEY.SCHEME, "http://")
            SP_KEY.set(SP_KEY.HOST, "127.0.0.1:${api.port()}")
            var done = false
            RemoteLog.e(RemoteLog.UNCAUGHT_CRASH_LOG, "crashed at start").post { done = true }
            StartApp.waitFor({ done.takeIf { it } }, "the log to be posted")

            val kept = api.log().logs().single()
            assertEquals(RemoteLog.E, kept.level)
            assertEquals("UncaughtExceptionCrashLog", kept.group)
            assertEquals("crashed at start", kept.message)
        } finally {
            api.stop()
        }
    }
}
