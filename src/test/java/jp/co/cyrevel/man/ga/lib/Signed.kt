package jp.co.cyrevel.man.ga.lib

import android.os.Looper
import android.webkit.CookieManager
import io.reactivex.plugins.RxJavaPlugins
import me.syrara.app.support.SP_KEY
import org.robolectric.Shadows.shadowOf
import standin.Accounts
import standin.ApiServer
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger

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

/**
 * Counts the app's Rx tasks (its requests on the io scheduler, their answers on the main thread)
 * scheduled and not yet run, until RxJavaPlugins.setScheduleHandler(null).
 */
fun countPendingRxTasks(): AtomicInteger {
    val pending = AtomicInteger()
    RxJavaPlugins.setScheduleHandler { task ->
        pending.incrementAndGet()
        Runnable { try { task.run() } finally { pending.decrementAndGet() } }
    }
    return pending
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
