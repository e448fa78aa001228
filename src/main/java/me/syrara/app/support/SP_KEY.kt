/*
 * Collects preference key names in one object, with a nested OLD group, and offers get and set
 * helpers that pass a key and a value to sp.
 */
package me.syrara.app.support

object SP_KEY {
    const val PAGE_NUM = "KEY_PAGE_NUM"
    const val LAST_VERSION = "KEY_LAST_VERSION"

    /**
     * The DEBUG_KEY_ prefix sets these names apart from the KEY_ entries; each constant is only a
     * key name, not a stored setting.
     */
    const val HOST = "DEBUG_KEY_HOST"
    const val SCHEME = "DEBUG_KEY_SCHEME"
    const val NEED_BASIC = "DEBUG_KEY_NEED_BASIC"
    /** The network diagnosis host (NetDiagUtil); www.diagnosis.example when unset. */
    const val DIAG_HOST = "DEBUG_KEY_DIAG_HOST"

    const val HAS_LOGIN = "KEY_HAS_LOGIN"
    const val UID = "KEY_UID"
    const val PASSWORD = "KEY_PASSWORD"
    const val SESSION = "KEY_SESSION"
    const val CSRFTOKEN = "KEY_CSRFTOKEN"

    const val IGNORE = "KEY_IGNORE"
    const val SPLASH_FILES = "KEY_SPLASH_FILES"
    const val TAGS = "KEY_TAGS"
    const val GENRES = "KEY_GENRES"
    const val LINKS = "KEY_LINKS"

    const val IS_PREMIUM = "KEY_IS_PREMIUM"
    const val TRANSFERRED = "KEY_TRANSFERRED"
    const val STORE_REVIEW = "KEY_STORE_REVIEW"
    const val DEVICE_ID = "KEY_DEVICE_ID"
    const val CARRIER_NAME = "KEY_CARRIER_NAME"
    const val ISO_COUNTRY_CODE = "KEY_ISO_COUNTRY_CODE"
    const val MOBILE_COUNTRY_CODE = "KEY_MOBILE_COUNTRY_CODE"

    const val YAHOO_OAUTH_STATE = "KEY_YAHOO_OAUTH_STATE"
    const val YAHOO_OAUTH_NONCE = "KEY_YAHOO_OAUTH_NONCE"

    const val ORDER_ID = "KEY_ORDER_ID"
    const val DONKI_START = "KEY_DONKI_START"

    const val PUSH_TOKEN = "KEY_PUSH_TOKEN"

    /**
     * Returns what get on sp's result yields, with defaultValue passed as sp's second argument.
     */
    fun <T> get(key: String, defaultValue: T): T? = sp(key, defaultValue).get()

    /**
     * The value goes both to sp and to set, so a null value reaches both.
     */
    fun <T> set(key: String, value: T?) = sp(key, value).set(value)

    /**
     * These names use camelCase without the KEY_ prefix used above.
     */
    object OLD {
        const val USER_ID = "userId"
        const val USER_PASS = "userPass"
        const val USER_CODE = "userCode"
        const val SIGN_UP_COUNT = "signUpCount"
    }
}
