package jp.co.cyrevel.man.ga

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.ApiServer
import standin.StartApp
import java.net.InetAddress

/** A start step failing: the retry dialog, and its network diagnosis of the diagnosis host. */
@RunWith(RobolectricTestRunner::class)
class StartFailureTest {
    private lateinit var api: ApiServer

    @Before
    fun startServer() {
        api = ApiServer.start()
        api.refused = "POST v2/device/auth"
    }

    @After
    fun stopServer() = api.stop()

    /** The dialog with this title shown (and still showing), once there is one. */
    private fun dialog(title: Int, after: MaterialDialog? = null, showing: Boolean = true): MaterialDialog = StartApp.waitFor({
        ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull {
            it !== after && (it.isShowing || !showing) && it.titleView.text == RuntimeEnvironment.getApplication().getString(title)
        }
    }, "a dialog titled " + RuntimeEnvironment.getApplication().getString(title))!!

    /** Starts the app until its start chain fails at the refused step. */
    private fun startToRetryDialog(): Pair<MainActivity, MaterialDialog> {
        val main = StartApp.launch(api)
        return main to dialog(R.string.cannot_connect_to_server)
    }

    @Test
    fun retryRerunsTheStartChainAndCloseFinishesTheActivity() {
        val (main, first) = startToRetryDialog()
        first.getActionButton(DialogAction.NEUTRAL).performClick()
        // refused again: a new dialog; once the server takes the step, Retry leads home
        val second = dialog(R.string.cannot_connect_to_server, after = first)
        api.refused = null
        second.getActionButton(DialogAction.NEUTRAL).performClick()
        StartApp.toHome(main)

        api.refused = "POST v2/device/auth"
        val (other, dialog) = startToRetryDialog()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        StartApp.waitFor({ other.isFinishing.takeIf { it } }, "Close to finish the activity")
    }

    @Test
    fun networkDiagnosisProbesTheDiagnosisHostAndOffersTheReportByMail() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { setDnsServers(listOf(InetAddress.getLoopbackAddress())) })
        val (main, retry) = startToRetryDialog()
        retry.getActionButton(DialogAction.NEGATIVE).performClick()

        val report = dialog(R.string.send_report)
        val waiting = dialog(R.string.progress_dialog, showing = false)
        // the wait dialog followed the probes' progress
        assertNotEquals(main.getString(R.string.please_wait), waiting.contentView!!.text.toString())
        assertTrue(!waiting.isShowing)

        report.getActionButton(DialogAction.POSITIVE).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("info@diagnosis.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val log = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // the probes ran against the diagnosis host (this machine), each found it
        for (line in listOf("nslookup 127.0.0.1 (server 127.0.0.1,", "5 sent, 5 received", "connect to 127.0.0.1:80", "GET https://127.0.0.1"))
            assertTrue("no \"$line\" in the report:\n$log", log.contains(line))
        assertTrue(log, Regex("ip: \\S+").containsMatchIn(log) && !log.contains("unknown host"))
    }

    @Test
    fun aNetworkWithoutLinkPropertiesStillEndsInTheReport() {
        val (_, retry) = startToRetryDialog()
        retry.getActionButton(DialogAction.NEGATIVE).performClick()
        dialog(R.string.send_report)
    }
}
