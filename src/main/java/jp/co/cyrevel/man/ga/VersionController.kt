package jp.co.cyrevel.man.ga

import me.syrara.app.support.sp

object VersionController {

    private var lastVersion: Int? by sp("KEY_LAST_VERSION", 14001)

    fun onUpgrade() {
    }

    private fun v107xx() {
    }
}
