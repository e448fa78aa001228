package jp.co.cyrevel.man.ga

import android.webkit.ValueCallback

internal object VersionControllerV107xxClosure : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
    }
}
