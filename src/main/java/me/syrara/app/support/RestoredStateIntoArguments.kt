/*
 * Copies every entry of the second bundle into the first, overwriting keys both share.
 */
package me.syrara.app.support

import android.os.Bundle

internal object RestoredStateIntoArguments : (Bundle, Bundle) -> Unit {
    override fun invoke(argument: Bundle, bundle: Bundle) {
        argument.putAll(bundle)
    }
}
