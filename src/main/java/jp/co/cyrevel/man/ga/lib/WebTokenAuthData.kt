/*
 * Wraps a web-login token string as AuthData with the web provider tag and no secret.
 */
package jp.co.cyrevel.man.ga.lib

import io.reactivex.functions.Function

object WebTokenAuthData : Function<String, AuthData> {
  override fun apply(it: String) = AuthData("mangazenkan", it, null)
}
