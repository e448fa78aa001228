/*
 * Parses a Yahoo authorization redirect against the expected redirect URL and state, then returns
 * the access token that the parse stored.
 */
package jp.co.cyrevel.man.ga.lib

import android.net.Uri
import jp.co.yahoo.yconnect.YConnectHybrid

class YahooAccessToken(private val yconnect: YConnectHybrid) : (String, Uri) -> String {
  override fun invoke(state: String, uri: Uri) : String {
    yconnect.parseAuthorizationResponse(uri, LoginFragment.yahooRedirectUrl, state)
    return yconnect.accessToken
  }
}
