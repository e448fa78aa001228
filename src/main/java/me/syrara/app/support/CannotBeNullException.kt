/*
 * Builds an AppException whose message reads "<name> cannot be null", passing null as the second
 * argument.
 */
package me.syrara.app.support

class CannotBeNullException(name: String) : AppException("$name cannot be null", null)
