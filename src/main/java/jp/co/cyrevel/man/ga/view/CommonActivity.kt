/*
 * Hosts one content fragment per launch: callers put an ARG_TYPE name and arguments into the
 * intent extras, and onCreate looks the type up in fragmentFactories, builds the fragment from the
 * extras and places it in android.R.id.content. A missing ARG_TYPE, or a FRAGMENT value with no
 * factory, raises LogicImperfection, which onCreate turns into finishing the activity.
 */
package jp.co.cyrevel.man.ga.view

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import jp.co.cyrevel.man.ga.base.BaseActivity

import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.ApplicationExtra
import me.syrara.app.support.FRAGMENT
import me.syrara.app.support.LogicImperfection
import me.syrara.app.support.weak

class CommonActivity : BaseActivity() {
    companion object {
        private const val TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT"

        fun start(context: Context?, argument: Bundle.()->Unit) =
                start(context, Bundle().apply(argument))

        fun start(context: Context?, argument: Bundle) {
            // With a null context, the top activity from ApplicationExtra is used; with neither,
            // LogicImperfection is thrown before any intent is built.
            val ctx = context ?: ApplicationExtra.topActivity
                      ?: throw LogicImperfection("no context found")
            ctx.startActivity(intent(ctx, argument))
        }

        fun intent(ctx: Context, argument: Bundle): Intent =
                Intent(ctx, CommonActivity::class.java).putExtras(argument)
    }

    var fragment: Fragment? by weak()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the earlier fragment, so adding again would
        // stack a second copy.
        if (savedInstanceState != null) return
        try {
            createFragment()?.let { addFragment(it) }
        } catch (imperfection: LogicImperfection) {
            finish()
        } catch (unknownType: IllegalArgumentException) {
            // FRAGMENT.valueOf of a name that is no FRAGMENT
            finish()
        }
    }

    /**
     * Replaces whatever occupies the content container and records the fragment so back presses
     * can be forwarded to it.
     */
    fun addFragment(fragment: Fragment) = supportFragmentManager.beginTransaction().
            replace(android.R.id.content, fragment, TAG_CONTENT_FRAGMENT).commit().
            let { this.fragment = fragment }

    fun removeFragment(f: Fragment) = supportFragmentManager.beginTransaction().
            remove(f).commit().
            let { if (fragment === f) fragment = null }

    override fun onBackPressed() {
        // The fragment handles back first; the activity acts only when it does not return true,
        // including when no AbstractFragment is held.
        if ((fragment as? AbstractFragment)?.onBackPressed() != true)
            super.onBackPressed()
    }

    private fun createFragment(): AbstractFragment? = intent.extras?.let { extras ->
        val typeRawValue: String? = extras.getString("ARG_TYPE")
        typeRawValue?.let {
            (fragmentFactories[FRAGMENT.valueOf(it)]
                    ?: throw LogicImperfection("fragment cannot create: unknown type of $it"))(extras)
        } ?: throw LogicImperfection("fragment cannot create: ARG_TYPE is needed")
    }
}
