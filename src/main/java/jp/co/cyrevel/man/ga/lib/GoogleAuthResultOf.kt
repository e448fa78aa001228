/*
 * Pulls the server auth code and ID token out of a Google account into a GoogleAuthResult, and
 * throws AuthException when unwrap yields null for them.
 */
package jp.co.cyrevel.man.ga.lib

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.reactivex.functions.Function
import me.syrara.app.support.unwrap

object GoogleAuthResultOf : Function<GoogleSignInAccount, GoogleAuthResult> {
  override fun apply(it: GoogleSignInAccount) = unwrap(it.serverAuthCode, it.idToken) { l, r ->
    GoogleAuthResult(l, r)
  } ?: throw AuthException("serverAuthCode${it.serverAuthCode} & idToken${it.idToken} cannot be null")
}
