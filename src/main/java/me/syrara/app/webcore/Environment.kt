/*
 * Flags that record the WebView engine as in use and XWalkView as not.
 */
package me.syrara.app.webcore

val usingWebView = true

val usingXWalkView = false
