/*
 * Runs a Twitter login by installing a callback on the login button and then simulating a tap. The
 * SDK's callback becomes one AuthData emission carrying the token and secret.
 */
package jp.co.cyrevel.man.ga.lib

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import me.syrara.app.support.LogicImperfection

class TwitterSignIn(private val button: TwitterLoginButton) : ObservableOnSubscribe<AuthData> {
  override fun subscribe(observer: ObservableEmitter<AuthData>) {

    // The callback must be set before performClick; each subscription replaces whatever callback
    // the button held before.
    button.callback = object : Callback<TwitterSession>() {
      override fun success(result: Result<TwitterSession>?) {
        // A missing result, session data or auth token is reported as a LogicImperfection error,
        // not as an emission.
        if (result == null || result.data == null || result.data.authToken == null) {
          observer.onError(LogicImperfection("null"))
          observer.onComplete()
          return
        }
        val authToken = result.data.authToken
        observer.onNext(AuthData("twitter", authToken.token, authToken.secret))
        observer.onComplete()
      }

      override fun failure(exception: TwitterException?) {
        observer.onError(exception ?: LogicImperfection("failed"))
        observer.onComplete()
      }
    }
    // ボタンタップを擬似的に発行させる
    button.performClick()
  }
}
