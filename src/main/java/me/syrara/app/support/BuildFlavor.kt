/*
 * Names the three release builds: one plain WebView build and two XWalkView builds split by CPU
 * architecture.
 */
package me.syrara.app.support

enum class BuildFlavor {
    /**
     * Android SDKのみを使用するリリースビルド。
     */
    WEBVIEW,

    /**
     * XWalkView[ARCHITECTURE=ARMV7]のリリースビルド用。
     */
    XWALK_ARMV7,

    /**
     * XWalkView[ARCHITECTURE=X86]のリリースビルド用。
     */
    XWALK_X86
}
