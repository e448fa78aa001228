/*
 * Five string constants grouped in one object so callers share the same keys.
 */
package me.syrara.app.support

object TABLE {
    const val SEARCH = "TABLE_SEARCH"
    const val COMMON = "TABLE_COMMON"
    const val PAGE_LOAD = "TABLE_PAGE_LOAD"
    const val REMOTE_CONFIG = "TABLE_REMOTE_CONFIG"
    const val OAUTH = "TABLE_OAUTH"
}
