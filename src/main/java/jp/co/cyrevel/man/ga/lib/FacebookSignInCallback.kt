/*
 * Adapts Facebook login callbacks onto an AuthData emitter. A token yields one AuthData tagged
 * facebook, while a missing token, cancellation or SDK error becomes a UIException error.
 */
package jp.co.cyrevel.man.ga.lib

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import io.reactivex.ObservableEmitter
import jp.co.cyrevel.man.ga.R
import me.syrara.app.support.UIException

class FacebookSignInCallback(private val observer: ObservableEmitter<AuthData>) : FacebookCallback<LoginResult> {

  override fun onSuccess(result: LoginResult?) {
    val token = result?.accessToken
    if (token != null) observer.onNext(AuthData("facebook", token.token, null))
    else observer.onError(UIException.err(R.string.err_fbsdk_token_not_found))
    observer.onComplete()
  }

  override fun onCancel() {
    // Cancellation is reported through UIException.info rather than err.
    observer.onError(UIException.info(R.string.login_cancel))
    observer.onComplete()
  }

  override fun onError(error: FacebookException?) {
    // The SDK's localized message is preferred; without one, the generic login error string is
    // used.
    observer.onError(UIException.err(error?.localizedMessage ?: R.string.err_login))
    observer.onComplete()
  }
}
