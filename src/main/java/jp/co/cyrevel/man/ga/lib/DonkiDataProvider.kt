package jp.co.cyrevel.man.ga.lib

import me.syrara.app.support.sp

object DonkiDataProvider {
    /**
     * Read-only view of the keys that DeviceIdProvider writes.
     */
    val deviceId: String? by sp("KEY_DEVICE_ID", "")
    val secretKey: String? by sp("KEY_PASSWORD", "")
}
