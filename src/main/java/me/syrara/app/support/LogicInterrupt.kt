/*
 * Declares an app exception with the fixed message "Interrupt" and no cause.
 */
package me.syrara.app.support

class LogicInterrupt : AppException("Interrupt", null)
