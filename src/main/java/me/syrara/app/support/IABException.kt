/*
 * Wraps a message in AppException, passing null as its second argument.
 */
package me.syrara.app.support

class IABException(msg: String): AppException(msg, null)
