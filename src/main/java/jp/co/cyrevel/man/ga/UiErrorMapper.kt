/*
 * Maps every Throwable, whatever its type, to one UIException built from the server-connection and
 * network-error strings, passing the original throwable along.
 */
package jp.co.cyrevel.man.ga

import me.syrara.app.support.UIException

object UiErrorMapper : (Throwable) -> UIException {
    override fun invoke(e: Throwable): UIException {
        return UIException.err(
                R.string.cannot_connect_to_server,
                R.string.error_network, e)
    }

}
