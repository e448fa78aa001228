/*
 * Wraps the Google access token returned by the backend as AuthData tagged google-oauth2, with no
 * secret.
 */
package jp.co.cyrevel.man.ga.lib

import io.reactivex.functions.Function

object GoogleAuthData : Function<LoginFragment.GoogleApiResponse, AuthData> {
  override fun apply(it: LoginFragment.GoogleApiResponse): AuthData {
    return AuthData("google-oauth2", it.accessToken, null)
  }
}
