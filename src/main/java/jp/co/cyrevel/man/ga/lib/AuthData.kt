/*
 * Holds a backend name with an optional token and secret.
 */
package jp.co.cyrevel.man.ga.lib

data class AuthData(
        val backend: String,
        val token: String?,
        val secret: String?
)
