/*
 * Base activity that gives its subclasses typed, lazily created access to the application object
 * as SKMApp.
 */
package jp.co.cyrevel.man.ga.base

import android.annotation.SuppressLint
import jp.co.cyrevel.man.ga.SKMApp
import me.syrara.app.support.AbstractActivity

@SuppressLint("Registered")
open class BaseActivity : AbstractActivity() {
    protected val app: SKMApp by lazy {
        application as SKMApp
    }
}
