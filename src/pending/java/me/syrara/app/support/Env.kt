package me.syrara.app.support

/**
 * Fixed at compile time; code branching on flavor or the flags below only ever takes the WebView
 * path.
 */
val flavor = BuildFlavor.WEBVIEW

const val usingWebView = true

const val usingXWalkView = false
