package me.syrara.app.support

/**
 * Holds the two strings r and iv together: the cipher text and IV of encrypt().
 */
data class Result(val r: String, val iv: String)
