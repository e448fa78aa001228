/*
 * Turns a login response into a Boolean for an Rx map step, showing any server message as a long
 * toast and storing the session id on success.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import android.widget.Toast

import io.reactivex.functions.Function

import jp.co.cyrevel.man.ga.lib.AccountMgr

import me.syrara.app.support.LoginResponse

internal class LoginResultFunction(val ctx: Context) : Function<LoginResponse, Boolean> {
    override fun apply(it: LoginResponse): Boolean {
        it.message?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }
        // A null success counts as failure, so the session id is left unchanged.
        return if (it.success == true) {
            AccountMgr.sessionId = it.sessionId
            true
        } else {
            false
        }
    }
}
