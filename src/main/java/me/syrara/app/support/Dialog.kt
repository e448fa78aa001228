/*
 * Wraps a MaterialDialog builder; setting titleRes or title stores the value and forwards it to
 * the builder at once.
 */
package me.syrara.app.support

import android.content.Context
import androidx.annotation.StringRes
import com.afollestad.materialdialogs.MaterialDialog

class Dialog(context: Context) {

    @Suppress("FunctionName")
    fun alert() {

    }

    private val context by weak(context)

    private val builder = MaterialDialog.Builder(context)

    @StringRes
    var titleRes: Int = 0
        set(value) {
            field = value
            builder.title(value)
        }

    /**
     * Whichever of title or titleRes is set last decides the builder's title.
     */
    var title: String = ""
        set(value) {
            field = value
            builder.title(value)
        }
}
