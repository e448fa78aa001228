/*
 * An AppException subclass for authentication failures that carries only a message.
 */
package me.syrara.app.support

class AuthException(msg: String) : AppException(msg)
