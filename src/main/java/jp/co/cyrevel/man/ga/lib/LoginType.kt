package jp.co.cyrevel.man.ga.lib

/**
 * The sign-in services the login screen offers; MANGAZENKAN is the site's own web sign-in.
 */
enum class LoginType {
    TWITTER, GOOGLE, FACEBOOK, MANGAZENKAN, YAHOO, LINE
}
