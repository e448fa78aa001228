package jp.co.cyrevel.man.ga

import android.webkit.CookieManager

import me.syrara.app.support.appContext
import me.syrara.app.support.sp

object VersionController {

    private var lastVersion: Int? by sp("KEY_LAST_VERSION", 14001)

    /**
     * Compares the last version run (stored; none counts as this one) with the app's version code:
     * after an upgrade, runs the steps of the versions passed over, then stores this version.
     */
    fun onUpgrade() {
        @Suppress("DEPRECATION")
        val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
        val last = lastVersion ?: version
        if (last < version) {
            // a last version of 107xx or before
            if (last < 10800) v107xx()
            lastVersion = version
        }
    }

    private fun v107xx() {
        CookieManager.getInstance().removeAllCookies(CookiesRemovedCallback)
    }
}
