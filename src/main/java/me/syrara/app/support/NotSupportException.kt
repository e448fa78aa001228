/*
 * Declares an app exception whose fixed message says the function should not be called.
 */
package me.syrara.app.support

class NotSupportException : AppException("Function should not be called", null)
