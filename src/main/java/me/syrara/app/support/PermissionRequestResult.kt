package me.syrara.app.support

/**
 * Wrapper for `onRequestPermissionsResult` in Activity and Fragment
 */
class PermissionRequestResult(
        val requestCode: Int,
        val permissions: Array<String>,
        val grantResults: IntArray
)
