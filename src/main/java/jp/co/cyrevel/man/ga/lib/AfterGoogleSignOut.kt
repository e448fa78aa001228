/*
 * Turns a Google sign-out task into an observable source: once the task finishes, successfully or
 * not, the same sign-in client is emitted so a new sign-in can start.
 */
package jp.co.cyrevel.man.ga.lib

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Task
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class AfterGoogleSignOut(private val task: Task<Void>,
                         private val client: GoogleSignInClient) : ObservableOnSubscribe<GoogleSignInClient> {
  override fun subscribe(ob: ObservableEmitter<GoogleSignInClient>) {
    task.addOnCompleteListener {
      ob.onNext(client)
    }
  }
}
