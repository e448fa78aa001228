package jp.co.cyrevel.man.ga.comic

import android.os.Bundle

// Default initializer: leaves the bundle unchanged.
object LeaveBundleUnchanged : Function1<Bundle, Unit> {
    override fun invoke(bundle: Bundle) {}
}
