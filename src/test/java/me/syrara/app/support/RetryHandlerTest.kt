package me.syrara.app.support

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.Observable
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** retryHandler: a failure shows the error dialog; Retry runs the work again, Close gives up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SupportTestApp::class)
class RetryHandlerTest {
    private val failure = IOException("server down")
    private var attempts = 0
    private val results = mutableListOf<Any>()

    private fun run(failures: Int, onNegative: ((MaterialDialog) -> Unit)? = null) {
        val activity = Robolectric.buildActivity(AbstractActivity::class.java).setup().get()
        Observable.fromCallable { if (++attempts <= failures) throw failure else "done" }
            .retryHandler(activity, R.string.cancel, onNegative)
            .subscribe({ results += it }, { results += it })
    }

    private fun press(action: DialogAction) =
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()

    @Test
    fun retryRunsTheWorkAgain() {
        run(failures = 1)
        assertEquals("server down", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView?.text.toString())
        press(DialogAction.NEUTRAL)
        assertEquals(2, attempts)
        assertEquals(listOf<Any>("done"), results)
    }

    @Test
    fun theNegativeButtonRunsItsActionThenTheWorkAgain() {
        run(failures = 1) { it.dismiss() }
        press(DialogAction.NEGATIVE)
        assertEquals(listOf<Any>("done"), results)
    }

    @Test
    fun closeHandsTheErrorOn() {
        run(failures = 5)
        press(DialogAction.POSITIVE)
        assertEquals(1, attempts)
        assertEquals(1, results.size)
        assertSame(failure, results[0])
    }
}
