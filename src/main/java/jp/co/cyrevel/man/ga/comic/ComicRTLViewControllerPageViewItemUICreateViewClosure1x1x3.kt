package jp.co.cyrevel.man.ga.comic

import me.syrara.app.support.errorlog

object ComicRTLViewControllerPageViewItemUICreateViewClosure1x1x3 : (Any?) -> Unit {

    override fun invoke(o: Any?) {
        errorlog(o)
    }
}
