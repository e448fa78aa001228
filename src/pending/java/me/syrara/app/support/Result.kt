package me.syrara.app.support

/**
 * Holds the two strings r and iv together; nothing here fills or reads them.
 */
data class Result(val r: String, val iv: String)
