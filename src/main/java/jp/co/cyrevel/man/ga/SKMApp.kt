/*
 * Application subclass that stores itself in INSTANCE on construction, enables AppCompat vector
 * resources, and runs VersionController upgrade steps in initApplication.
 */
package jp.co.cyrevel.man.ga

import androidx.appcompat.app.AppCompatDelegate

import me.syrara.app.support.AbstractApp

open class SKMApp : AbstractApp() {
    companion object {
        lateinit var INSTANCE: SKMApp

        operator fun invoke() = INSTANCE
    }

    init {
        INSTANCE = this
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun initApplication() {
        VersionController.onUpgrade()
    }
}
