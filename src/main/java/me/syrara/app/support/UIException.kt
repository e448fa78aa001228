package me.syrara.app.support

import androidx.annotation.StringRes

/**
 * An error to show the user: a dialog title, its text, and a level whose ERROR bit picks the
 * error icon (Views.kt: levels 4 and 6), else the warning icon.
 */
class UIException(
    val title: String,
    val content: String,
    val level: Int,
    cause: Throwable? = null
) : Exception(content, cause) {

    companion object {
        const val INFO = 1
        const val WARN = 2
        const val ERROR = 4

        fun err(content: String) = UIException(str(R.string.error), content, ERROR)

        fun err(@StringRes content: Int) = err(str(content))

        /** A string resource id (Int) or any other value, shown as its text. */
        fun err(content: Any) = if (content is Int) err(content) else err(content.toString())

        fun err(@StringRes title: Int, @StringRes content: Int, cause: Throwable?) =
            UIException(str(title), str(content), ERROR, cause)

        fun info(@StringRes content: Int) = UIException(str(R.string.app_name), str(content), INFO)
    }
}
