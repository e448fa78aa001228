/*
 * Passes any error value, null included, straight to errorlog as a callback.
 */
package me.syrara.app.payment

import me.syrara.app.support.errorlog

object ItemListErrorLog : Function1<Any?, Unit>
{
    override fun invoke(error: Any?)
    {
        errorlog(error)
    }
}
