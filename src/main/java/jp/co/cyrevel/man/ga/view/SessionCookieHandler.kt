package jp.co.cyrevel.man.ga.view

import jp.co.cyrevel.man.ga.lib.AccountMgr
import me.syrara.app.support.KVPair
import me.syrara.app.support.trace

internal object SessionCookieHandler : (KVPair<String, String>) -> Unit {
    override fun invoke(cookie: KVPair<String, String>) {
        if ("sessionid" == cookie.key) {
            trace(cookie.key)
            AccountMgr.syncSession(cookie.value)
        }
    }

}
