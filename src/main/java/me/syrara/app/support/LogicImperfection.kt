/*
 * Declares an app exception that carries a message and no cause.
 */
package me.syrara.app.support

class LogicImperfection(message: String) : AppException(message, null)
