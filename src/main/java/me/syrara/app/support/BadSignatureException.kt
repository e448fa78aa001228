/*
 * A plain Exception outside the AppException hierarchy that carries only a message.
 */
package me.syrara.app.support

class BadSignatureException(msg: String) : Exception(msg) {}
