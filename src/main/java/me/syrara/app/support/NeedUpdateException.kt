/*
 * Declares an app exception whose message is the please_update string, read from appContext when
 * the exception is built.
 */
package me.syrara.app.support

class NeedUpdateException : AppException(appContext.resources.getString(R.string.please_update), null)
