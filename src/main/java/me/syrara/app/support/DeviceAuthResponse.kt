/*
 * Carries the device-auth result; createAccount throws AuthException when reason is non-null.
 */
package me.syrara.app.support

/**
 * DeviceAuthResponse
 *
 * デバイス認証のレスポンス
 */
class DeviceAuthResponse : ApiResponse() {
    var uid: String? = null
    var password: String? = null
    var reason: String? = null
}
