/*
 * Adapts a Kotlin lambda into a click listener, passing each clicked view to it.
 */
package me.syrara.app.support

import android.view.View

internal class ViewClickListener(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        function(view)
    }
}
