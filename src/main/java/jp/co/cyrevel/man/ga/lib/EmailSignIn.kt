/*
 * Posts an email and password to the login API. On success it stores the session id and publishes
 * the signed-in state, and any server message is shown as a long toast.
 */
package jp.co.cyrevel.man.ga.lib

import android.widget.Toast
import io.reactivex.Observable
import me.syrara.app.support.enqueue
import me.syrara.app.support.getAPI

class EmailSignIn(private val fragment: LoginFragment) : (String, String) -> Observable<AuthData> {
  override fun invoke(email: String, password: String) : Observable<AuthData> =
          getAPI().postEmailLogin(email, password).enqueue().map {
            if (it.success == true) {
              AccountMgr.sessionId = it.sessionId
              AccountMgr.publish(true)
            }
            // The returned observable emits no AuthData; callers learn the outcome through
            // AccountMgr instead.
            if (it.message != null) Toast.makeText(fragment.context, it.message, Toast.LENGTH_LONG).show()
          }.flatMap { Observable.empty<AuthData>() }
}
