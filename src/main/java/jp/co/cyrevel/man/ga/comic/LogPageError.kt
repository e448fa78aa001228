/*
 * Error callback that passes any value, null included, to errorlog.
 */
package jp.co.cyrevel.man.ga.comic

import me.syrara.app.support.errorlog

object LogPageError : (Any?) -> Unit {

    override fun invoke(o: Any?) {
        errorlog(o)
    }
}
