/*
 * Wraps resource and HTML calls whose APIs differ across Android versions. The resource getters
 * delegate to ResourcesCompat with an optional theme, and fromHtmlCompat picks an Html.fromHtml
 * overload by SDK level.
 */
package me.syrara.app.support

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat

fun Resources.getColorCompat(@ColorRes id: Int, theme: Resources.Theme? = null) =
        ResourcesCompat.getColor(this, id, theme)
fun Resources.getDrawableCompat(@DrawableRes id: Int, theme: Resources.Theme? = null): Drawable? =
        ResourcesCompat.getDrawable(this, id, theme)
fun Resources.getColorStateListCompat(@ColorRes id: Int, theme: Resources.Theme? = null): ColorStateList? =
        ResourcesCompat.getColorStateList(this, id, theme)

fun fromHtmlCompat(source: String): Spanned = when {
    // On API 24 and above the legacy mode flag is passed, and older releases fall back to the
    // single-argument form.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    else -> Html.fromHtml(source)
}
