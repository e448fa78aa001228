/*
 * Immutable pair of an auth code string and an ID token string.
 */
package jp.co.cyrevel.man.ga.lib

data class GoogleAuthResult(
    val code: String,
    val idToken: String
)
