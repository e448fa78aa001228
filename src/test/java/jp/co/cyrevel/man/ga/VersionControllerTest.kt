package jp.co.cyrevel.man.ga

import android.webkit.CookieManager
import me.syrara.app.support.SPHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The step the app runs at its start after an upgrade. */
@RunWith(RobolectricTestRunner::class)
class VersionControllerTest {
    /** The stored last version, as VersionController holds it (bound to the app it first ran in). */
    @Suppress("UNCHECKED_CAST")
    private val lastVersion = VersionController::class.java.getDeclaredField("lastVersion\$delegate")
        .apply { isAccessible = true }.get(VersionController) as SPHelper<Int>

    @Test
    fun anUpgradeFrom107xxOrBeforeRemovesTheCookiesAndEveryUpgradeStoresThisVersion() {
        val cookies = CookieManager.getInstance()
        val site = "http://127.0.0.1/"
        cookies.setCookie(site, "sessionid=old")
        lastVersion.set(10712)
        VersionController.onUpgrade()
        assertNull(cookies.getCookie(site))
        assertEquals(14001, lastVersion.get())

        cookies.setCookie(site, "sessionid=kept")
        lastVersion.set(10800)
        VersionController.onUpgrade()
        assertEquals("sessionid=kept", cookies.getCookie(site))
        assertEquals(14001, lastVersion.get())
    }
}
