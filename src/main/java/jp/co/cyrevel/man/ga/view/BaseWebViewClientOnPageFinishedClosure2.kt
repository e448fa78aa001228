package jp.co.cyrevel.man.ga.view

import jp.co.cyrevel.man.ga.lib.AccountMgr
import me.syrara.app.support.KVPair
import me.syrara.app.support.trace

internal object BaseWebViewClientOnPageFinishedClosure2 : (KVPair<String, String>) -> Unit {
    override fun invoke(p1: KVPair<String, String>) {
        if ("sessionid" == p1.key) {
            trace(p1.key)
            AccountMgr.acync(p1.value)
        }
    }

}
