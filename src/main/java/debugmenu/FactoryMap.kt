package debugmenu

import android.os.Bundle

import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.FRAGMENT

/**
 * Screens of the debug menu, merged over the app's fragment factories. A release build
 * (BuildConfig.DEBUG_MENU false) has none.
 */
val factoryMap: Map<FRAGMENT, (Bundle) -> AbstractFragment> = emptyMap()
