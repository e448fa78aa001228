/*
 * Wraps a Uri.Builder for one navigation step that must be decided exactly once, allowed or
 * canceled, with a Reason. Callers pass the chain through next, attach a context with `with` and a
 * callback with runWhenDecide before deciding. allow or cancel then records the reason and runs
 * that callback with the context. Because cancel also throws Canceled, callers must catch it.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import android.net.Uri
import me.syrara.app.support.LogicImperfection
import me.syrara.app.support.logTrace
import me.syrara.app.support.trace
import me.syrara.app.support.weak

class UriChain(var uriBuilder: Uri.Builder) {

    private var context: Context? by weak()
    private var decision: Boolean? = null
    private var runnable: ((Context?) -> Unit)? = null

    enum class Reason(private val msg: String) {
        CustomUrlChain("fragment.customizeUrlChain"),
        OpenHistoryBookViewer("openHistoryBookViewer"),
        OpenBookViewer("openBookViewer"),
        Signup("signup"),
        Login("login"),
        Logout("logout"),
        Payment("payment"),
        SchemeSyrara("scheme: syrara"),
        SchemeRepro("scheme: repro"),
        BridgeCall("SchemeBridgeDecision.call");

        override fun toString(): String {
            return msg
        }
    }

    /**
     * Once a decision is set, any further allow or cancel throws LogicImperfection before the
     * state changes.
     */
    private fun setDecision(value: Boolean?) {
        if (decision != null) throw LogicImperfection("::allow / ::cancel should be only called once")
        decision = value
    }

    /** 予期せぬ遷移先であるとわかればこれを使う */
    class Canceled(val reason: Reason) : Exception()

    /** 遷移後のURL */
    val url: Uri get() = uriBuilder.build()

    var reason: Reason? = null

    /**
     * Only the last block is kept, and it runs only at allow, cancel or an explicit execRunnable
     * call, so set it before deciding.
     */
    fun runWhenDecide(block: (Context?) -> Unit) {
        runnable = block
    }

    fun allow(reason: Reason): UriChain {
        setDecision(true)
        trace("allowed by $reason")
        this.reason = reason
        execRunnable()
        return this
    }

    fun isAllowed() = decision == true

    /** 遷移をキャンセルできる */
    @Throws(Canceled::class)
    fun cancel(reason: Reason): UriChain {
        setDecision(false)
        trace("canceled by $reason")
        this.reason = reason
        execRunnable()
        // The throw comes after the callback, so the callback already sees the canceled state and
        // its reason.
        throw Canceled(reason)
    }

    fun isCanceled() = decision == false

    fun decided() = decision != null

    private fun updateUri(uri: Uri) {
        uriBuilder = uri.buildUpon()
    }

    /**
     * Returns null only after cancel; an undecided chain still yields the built URL.
     */
    fun build() = if (decision == false) null else uriBuilder.build()

    fun next(decision: (UriChain) -> UriChain): UriChain =  decision(this)

    fun with(context: Context?): UriChain {
        this.context = context
        return this
    }

    fun execRunnable(): UriChain {
        this.runnable?. let {
            it.logTrace("execRunnable")?.invoke(context)
        }
        return this
    }
}
