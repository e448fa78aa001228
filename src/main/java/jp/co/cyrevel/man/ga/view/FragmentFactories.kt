/*
 * Maps each fragment type to a function that builds that fragment from a Bundle, starting from the
 * listed factories keyed by their TYPE and then merging the debug menu's factoryMap over them.
 */
package jp.co.cyrevel.man.ga.view

import android.os.Bundle
import debugmenu.factoryMap
import jp.co.cyrevel.man.ga.comic.ComicViewerFragment
import jp.co.cyrevel.man.ga.comic.LastPageFragment
import jp.co.cyrevel.man.ga.lib.LoginFragment
import me.syrara.app.payment.PaymentFragment
import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.FRAGMENT

/**
 * If two factories here share a TYPE, toMap keeps the later one.
 */
private val supportedFragments = listOf<AbstractFragment.Factory>(
        BaseWebViewFragment,
        LastPageFragment,
        ComicViewerFragment,
        LoginFragment,
        PaymentFragment
)

// Debug menu factories are added last and override entries of the same type.
val fragmentFactories: Map<FRAGMENT, (Bundle) -> AbstractFragment> = supportedFragments
        .map { it.TYPE to it::invoke }
        .toMap<FRAGMENT, (Bundle) -> AbstractFragment>().toMutableMap()
        .apply { putAll(factoryMap) }
        .toMap()
