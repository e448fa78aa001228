/*
 * A sealed exception base whose subclasses must supply a message, optionally with a cause.
 */
package me.syrara.app.support

sealed class AppException : Exception {

    private constructor() : super()

    constructor(message: String, cause: Throwable?) : super(message, cause)

    constructor(message: String) : super(message)
}
