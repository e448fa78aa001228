package jp.co.cyrevel.man.ga.lib

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import jp.co.cyrevel.man.ga.R
import jp.co.cyrevel.man.ga.view.CommonActivity
import me.syrara.app.support.DeviceInfoHelper
import me.syrara.app.support.SPHelper
import me.syrara.app.support.str
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import standin.ApiServer
import standin.StartApp

/** The old-account transfer: offered once the home screen is loaded, the user code posted, the result shown. */
@RunWith(RobolectricTestRunner::class)
class DataTransferTest {
    private lateinit var api: ApiServer

    @Suppress("UNCHECKED_CAST")
    private fun <T> stored(name: String) = ReflectionHelpers.getStaticField<Any>(DataTransferMgr::class.java, "$name\$delegate") as SPHelper<T>

    @Before
    fun start() {
        api = ApiServer.start()
        stored<Boolean>("transferred").set(false)
        DataTransferMgr.ignoreAtStart = false
    }

    @After
    fun stop() = api.stop()

    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun theHomeScreenOffersTheTransferAndMovesTheOldAccountToThisOne() {
        api.login().addOldAccount("OLD-123")
        stored<String>("userCode").set("OLD-123")
        StartApp.runToHome(api)
        assertEquals(str(R.string.old_data_founded), latest().titleView.text.toString())

        latest().getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil("the result") { latest().contentView?.text?.toString() == str(R.string.success_to_transfer) }
        assertTrue("no wait dialog", ShadowDialog.getShownDialogs().any { (it as? MaterialDialog)?.contentView?.text?.toString() == str(R.string.please_wait) })
        assertEquals(api.accounts().byUid(DeviceInfoHelper.uid), api.login().transferredTo("OLD-123"))
        assertEquals(true, DataTransferMgr.transferred)
    }

    @Test
    fun aRefusedCodeShowsTheErrorAndLeavesTheTransferOpen() {
        deviceSession(api)
        stored<String>("userCode").set("UNKNOWN")
        val activity = Robolectric.buildActivity(CommonActivity::class.java).setup().get()
        DataTransferMgr.transfer(activity)
        latest().getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil("the result") { latest().contentView?.text?.toString() == str(R.string.error_at_transfer) }
        assertEquals(false, DataTransferMgr.transferred)
        assertNull(api.login().transferredTo("UNKNOWN"))
    }
}
