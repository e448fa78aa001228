package jp.co.cyrevel.man.ga.lib

import android.os.Looper
import android.webkit.CookieManager
import me.syrara.app.support.SP_KEY
import org.robolectric.Shadows.shadowOf
import standin.Accounts
import standin.ApiServer
import java.util.concurrent.Callable

/** Points the app at [api] and gives it a device session there (as the start chain leaves it), signed out. */
fun deviceSession(api: ApiServer, did: String = "test-device"): Accounts.Account {
    SP_KEY.set(SP_KEY.SCHEME, "http://")
    SP_KEY.set(SP_KEY.HOST, api.baseUrl().removePrefix("http://").removeSuffix("/"))
    val account = api.accounts().forDevice(did)
    val session = api.accounts().open(account)
    CookieManager.getInstance().setCookie("127.0.0.1", "${ApiServer.SESSION_COOKIE}=${session.id}")
    AccountMgr.hasLogin = false
    AccountMgr.sessionId = session.id
    return account
}

/** Idles the main looper until [condition] holds ([timeoutMs] at most). */
fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
    standin.StartApp.waitFor(Callable { if (condition()) true else null }, what, timeoutMs)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
