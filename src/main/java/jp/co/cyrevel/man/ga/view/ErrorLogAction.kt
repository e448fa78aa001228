/*
 * Function object that forwards any Throwable it receives to errorlog.
 */
package jp.co.cyrevel.man.ga.view

import me.syrara.app.support.errorlog

object ErrorLogAction : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        errorlog(e)
    }
}
