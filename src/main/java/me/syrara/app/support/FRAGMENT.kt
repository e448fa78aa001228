/*
 * Names the screen kinds; each type string repeats its constant's name, so the two always match.
 */
package me.syrara.app.support

enum class FRAGMENT(val type: String) {
    LAST_PAGE("LAST_PAGE"),
    WEB_VIEW("WEB_VIEW"),
    COMIC_VIEWER("COMIC_VIEWER"),
    LOGIN("LOGIN"),
    PAYMENT("PAYMENT"),
    DEBUG_MENU("DEBUG_MENU"),
    DEMO("DEMO"),
    HOST_SELECT("HOST_SELECT"),

    CUSTOM("CUSTOM"),
}
