/*
 * Holds the device id and secret key as mutable delegated properties.
 */
package jp.co.cyrevel.man.ga.lib

import me.syrara.app.support.sp

object DeviceIdProvider {

    var deviceId: String? by sp("KEY_DEVICE_ID", "")
    var secretKey: String? by sp("KEY_PASSWORD", "")
}
