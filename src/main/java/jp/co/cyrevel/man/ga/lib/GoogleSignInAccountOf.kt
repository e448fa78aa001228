/*
 * Reads the signed-in Google account from an activity result's intent. getResult throws
 * ApiException when sign-in failed, so inside an Rx map the failure reaches onError.
 */
package jp.co.cyrevel.man.ga.lib

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import io.reactivex.functions.Function
import me.syrara.app.support.ActivityResult

object GoogleSignInAccountOf : Function<ActivityResult, GoogleSignInAccount?> {
  override fun apply(it: ActivityResult) =
          GoogleSignIn.getSignedInAccountFromIntent(it.data)
                  .getResult(ApiException::class.java)
}
