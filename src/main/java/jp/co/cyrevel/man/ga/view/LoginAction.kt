/*
 * Logs in by email: posts the credentials, converts the response with LoginResultFunction for the
 * given context, and publishes the result to AccountMgr, while errors are just logged.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import jp.co.cyrevel.man.ga.lib.AccountMgr
import me.syrara.app.support.API
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorlog

internal object LoginAction : (Context, String, String) -> Disposable {
    /**
     * Returns the subscription so the caller can dispose it; nothing here keeps it.
     */
    override fun invoke(
        ctx: Context,
        email: String,
        password: String
    ): Disposable = API.postEmailLogin(email, password)
            .enqueue()
            .map(LoginResultFunction(ctx))
            .subscribeBy(
                onError = { errorlog(it) },
                onNext = { AccountMgr.publish(it) }
            )
}
