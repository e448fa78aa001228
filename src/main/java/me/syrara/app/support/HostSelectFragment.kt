/*
 * Host selection is unavailable here: createBundle throws NotImplementedError on every call.
 */
package me.syrara.app.support

import android.os.Bundle

object HostSelectFragment {
    fun createBundle(): Bundle = throw NotImplementedError("Cannot use HostSelectFragment in release build.")
}
