/*
 * Launches Google's sign-in activity from the client's intent and returns the activity's result
 * stream. IsGoogleSignInResult and GoogleSignInAccountOf can then pick out and read the matching
 * result.
 */
package jp.co.cyrevel.man.ga.lib

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import io.reactivex.Observable
import io.reactivex.functions.Function
import jp.co.cyrevel.man.ga.view.CommonActivity
import me.syrara.app.support.ActivityResult

class StartGoogleSignIn(private val ctx: CommonActivity) : Function<GoogleSignInClient, Observable<ActivityResult>> {
  override fun apply(it: GoogleSignInClient): Observable<ActivityResult> {
    // 57: request code of the Google sign-in activity
    ctx.startActivityForResult(it.signInIntent, 57)
    return ctx.activityResultObservable
  }
}
