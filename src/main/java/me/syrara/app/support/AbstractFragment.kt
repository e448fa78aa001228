package me.syrara.app.support

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Size
import android.util.SizeF
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.reactivex.disposables.Disposable
import java.io.Serializable
import kotlin.reflect.KProperty
import org.jetbrains.anko.AnkoContext

/**
 * AbstractFragment is a Fragment class that takes control of showing BackArrow, Logo and
 * ActionMenu as default.
 */

abstract class AbstractFragment : Fragment(), Disposable {

    /**
     * interface of Factory class, for generating a data holder to pass from this fragment to
     * Activity.
     */
    interface Factory {
        /**
         * Type of an AbstractFragment, which is used as an argument and delivered to an
         * Activity, then finally determines which AbstractFragment to instantiate.
         */
        val TYPE: FRAGMENT

        /**
         * create an instance of an AbstractFragment using a Bundle which is store an argument of a
         * AbstractFragment.
         *
         * just type casting a Bundle is enough for instantiation for most of fragments actually.
         *
         * e.g.)
         *
         * fun invoke(arg: Bundle): AbstractFragment = MyFragment().apply { this.arguments = arg }
         */
        operator fun invoke(bundle: Bundle): AbstractFragment


        /**
         * start an activity which takes the TYPE of this AbstractFragment and the arguments, and
         * delegate the activity to call corresponding AbstractFragment.
         */
        fun start(
                context: Context?,
                bundle: Bundle = Bundle(),
                init: (Bundle.() -> Unit)? = null
        ) = AbstractActivity.start(
                context,
                TYPE,
                bundle,
                init
        )

        /**
         * stores the type string of [v] under the key [k].
         */
        fun Bundle.putString(k: String, v: FRAGMENT) {
            putString(k, v.type)
        }

        /**
         * set-type function for setting a type of an AbstractFragment to a Bundle of arguments.
         */
        fun Bundle.type(t: FRAGMENT) {
            putString("ARG_TYPE", t)
        }
    }

    inner class ArgumentDelegate<T>(
            private val key: String,
            private val defaultValue: T?,
            private val willSet: ((newValue: T?) -> Unit)? = null,
            private val didSet: ((oldValue: T?) -> Unit)? = null
    ) {
        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = arguments?.get(key) as? T ?: defaultValue

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            willSet?.invoke(value)
            val args = arguments ?: Bundle().also { arguments = it }
            when (value) {
                null -> args.remove(key)
                is Size -> args.putSize(key, value)
                is SizeF -> args.putSizeF(key, value)
                is Boolean -> args.putBoolean(key, value)
                is Byte -> args.putByte(key, value)
                is Char -> args.putChar(key, value)
                is Short -> args.putShort(key, value)
                is Int -> args.putInt(key, value)
                is Long -> args.putLong(key, value)
                is Float -> args.putFloat(key, value)
                is Double -> args.putDouble(key, value)
                is String -> args.putString(key, value)
                is CharSequence -> args.putCharSequence(key, value)
                is Serializable -> args.putSerializable(key, value)
            }
            didSet?.invoke(value)
        }

    }

    // region public
    /**
     * override this function to create a view of your fragment.
     */
    abstract fun createContentView(): View?

    /**
     * override this function to handle the behavior of back button in action bar. The back
     * button is shown by calling [showBackArrow].
     */
    open fun onBackArrowPressed(view: View) {
        // do nothing
    }

    /**
     * return true if you consume a back key input.
     */
    open fun onBackPressed() = false

    /**
     * menu resource inflated into the action bar. Setting it refreshes the action bar.
     */
    @MenuRes
    open var actionMenu: Int? = null
        set(value) {
            field = value
            updateUI()
        }

    /**
     * click handler for the items of [actionMenu].
     */
    open var actionMenuOnClick: ((MenuItem) -> Boolean)? = null

    /**
     * Base UI component for AbstractFragment
     */
    open val baseUI = BaseFragmentUI()

    val disposeBag by lazy { DisposeBag(this) }

    /**
     * ArgumentDelegate property of ARG_SHOW_LOGO that determines whether a logo is shown in action
     * bar or not. Default is True.
     */
    var showLogo: Boolean? by args("ARG_SHOW_LOGO", true) {
        updateUI()
    }

    /**
     * ArgumentDelegate property of ARG_SHOW_SEARCH that determines whether a search button in
     * action bar is shown or not. This property only effective if actionMenu is not set.
     * Default is True.
     */
    var showSearch: Boolean? by args("ARG_SHOW_SEARCH", true) { updateUI() }

    var showToolbar: Boolean? by args("ARG_SHOW_TOOLBAR", true) { updateUI() }

    var isMainActivity: Boolean? by args("ARG_MAIN", false)

    /**
     * ArgumentDelegate property of ARG_TITLE that determine a title of action bar if there is no
     * Logo. Default is ""
     */
    var title: String? by args("ARG_TITLE", "") {
        updateUI()
    }

    val toolbar: Toolbar
        get() = baseUI.toolbar
    // endregion

    // region Lifecycle
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (arguments == null) {
            arguments = Bundle()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        unwrap(arguments, savedInstanceState, RestoredStateIntoArguments)
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                    savedInstanceState: Bundle?): View? {

        arguments?.let { argument ->
            savedInstanceState?.let {
                argument.putAll(savedInstanceState)
            }
        }

        beforeCreateView(inflater, container, savedInstanceState)

        return context?.let { context ->
            baseUI.createView(AnkoContext.create(context, this))?.apply {
                createContentView()?.apply {
                    (parent as? ViewGroup)?.let { parent -> parent.removeView(this) }
                    setContentView(this)
                }
            }
        }
    }

    /**
     * do something, i.e. setting arguments, before createContentView() is called. This is useful for
     * saving LayoutInflater temporarily.
     */
    open fun beforeCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?) {
    }

    /**
     * set view as a content of a body of a fragment
     */
    protected fun setContentView(view: View) {
        baseUI.container.addView(view, -1, -1)
    }


    /**
     * get a ViewGroup of content of a body of a fragment.
     */
    @Suppress("unused")
    protected fun getContainerView(): ViewGroup = baseUI.container

    /**
     * onLogoClicked(view) will be called when a logo view is clicked. override it to do something
     * on a click.
     */
    open fun onLogoClicked(view: View) {
        startActivity(Intent().apply {
            action = INTENT_ACTION.MAIN
            putExtra("ARG_BACK_TO_HOME", true)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val logo = baseUI.logoView

        logo.setOnClickListener(ViewClickListener(::onLogoClicked))
        showBackArrow()
        updateUI()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putAll(arguments)
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose()
    }
    // endregion

    // region Internal Methods
    private fun updateUI() {

        when (showToolbar) {
            false -> baseUI.appBar.visibility = View.GONE
            else -> baseUI.appBar.visibility = View.VISIBLE
        }
        when {
            false != showLogo -> {
                baseUI.logoView.visibility = View.VISIBLE
                baseUI.titleView.visibility = View.INVISIBLE
            }
            null != title -> {
                baseUI.logoView.visibility = View.INVISIBLE
                baseUI.titleView.apply {
                    visibility = View.VISIBLE
                    text = title
                }
            }
            else -> {
                // nop
            }
        }
        baseUI.toolbar.menu.clear()
        actionMenu?.also {
            baseUI.toolbar.inflateMenu(it)
            baseUI.toolbar.setOnMenuItemClickListener {
                actionMenuOnClick?.invoke(it) ?: false
            }
        } ?: run {
            when (showSearch) {
                true  -> {
                    baseUI.toolbar.inflateMenu(R.menu.search_menu)
                    baseUI.toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            return when (item?.itemId) {
                                R.id.action_search -> {
                                    activity?.startActivity(Intent().apply { action = INTENT_ACTION.SEARCH })
                                    true
                                }
                                else               -> {
                                    false
                                }
                            }
                        }
                    })
                }
                else -> {
                    // nop
                }
            }
        }

    }

    fun showBackArrow() {
        baseUI.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        baseUI.toolbar.setNavigationOnClickListener(
                ViewClickListener(::onBackArrowPressed))
    }

    fun showClose() {
        baseUI.toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        baseUI.toolbar.setNavigationOnClickListener {
            activity?.finish()
        }
    }

    fun hideBackArrow() {
        baseUI.toolbar.navigationIcon = null
    }

    fun showLoading() {
        baseUI.loading.visibility = View.VISIBLE
    }

    fun hideLoading() {
        baseUI.loading.visibility = View.GONE
    }

    protected fun <T> args(
            key: String,
            defaultValue: T?,
            willSet: ((newValue: T?) -> Unit)? = null,
            didSet: ((oldValue: T?) -> Unit)? = null
    ) = ArgumentDelegate(key, defaultValue, willSet, didSet)
    // endregion

    // region Utility
    fun triggerRebirth() = (context as? AbstractActivity)?.triggerRebirth()
    // endregion


}
