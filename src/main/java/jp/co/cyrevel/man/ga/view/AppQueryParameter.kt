/*
 * Tags app URLs with the optional header pairs as query parameters; opaque URIs pass unchanged,
 * and each key is checked against a fresh build so none is duplicated.
 */
package jp.co.cyrevel.man.ga.view

import android.net.Uri

import me.syrara.app.support.OPTIONAL_HEADER

private const val NEED_ANIMATOR_AT_PAGE_LOADING = false

/** Appends every optional header as a query parameter unless the URI already carries it. */
internal fun Uri.Builder.addAppQueryParameter() = apply {
    val uri = build()
    if (uri.isHierarchical) {
        for ((key, value) in OPTIONAL_HEADER) {
            if (!build().queryParameterNames.contains(key)) {
                appendQueryParameter(key, value)
            }
        }
    }
}
