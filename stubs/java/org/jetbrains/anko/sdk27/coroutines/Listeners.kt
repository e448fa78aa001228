/*
 * Stand-in for Anko's coroutine listeners (org.jetbrains.anko.sdk27.coroutines, not served): the
 * real listener is set on the view, and each event runs the handler in a coroutine launched on
 * the given context (the main thread by default).
 */
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import android.widget.SeekBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun View.onClick(
    context: CoroutineContext = Dispatchers.Main,
    handler: suspend CoroutineScope.(v: View?) -> Unit
) {
    setOnClickListener { v -> GlobalScope.launch(context) { handler(v) } }
}

fun SeekBar.onSeekBarChangeListener(
    context: CoroutineContext = Dispatchers.Main,
    init: __SeekBar_OnSeekBarChangeListener.() -> Unit
) {
    setOnSeekBarChangeListener(__SeekBar_OnSeekBarChangeListener(context).apply(init))
}

class __SeekBar_OnSeekBarChangeListener(private val context: CoroutineContext) : SeekBar.OnSeekBarChangeListener {
    private var onProgressChanged: (suspend CoroutineScope.(SeekBar?, Int, Boolean) -> Unit)? = null

    fun onProgressChanged(listener: suspend CoroutineScope.(seekBar: SeekBar?, progress: Int, fromUser: Boolean) -> Unit) {
        onProgressChanged = listener
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val handler = onProgressChanged ?: return
        GlobalScope.launch(context) { handler(seekBar, progress, fromUser) }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
