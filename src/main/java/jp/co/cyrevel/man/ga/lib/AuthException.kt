/*
 * Login failure exception whose message defaults to the localized failed-login string.
 */
package jp.co.cyrevel.man.ga.lib

import jp.co.cyrevel.man.ga.R
import me.syrara.app.support.str

class AuthException(
        msg: String = str(R.string.failed_to_login)

) : Exception(msg)
