package jp.co.cyrevel.man.ga

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.co.cyrevel.man.ga.base.BaseActivity
import jp.co.cyrevel.man.ga.lib.DataTransferMgr
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment

import me.syrara.app.support.BASE_URL
import me.syrara.app.support.INTENT_ACTION

import org.jetbrains.anko.setContentView

/**
 * The home screen: MainActivityUI runs the start chain behind its splash overlay, then loadView
 * fills the home pager with one web page per item of the bottom navigation.
 * Also the target of INTENT_ACTION.MAIN: ARG_URL opens a page of the site in the current tab,
 * ARG_BACK_TO_HOME takes the current tab back to its first page.
 */
class MainActivity : BaseActivity() {
    internal val ui = MainActivityUI()

    private val fragments = mutableListOf<BaseWebViewFragment>()

    private var pendingIntent: Intent? = null

    private val currentFragment: BaseWebViewFragment?
        get() = fragments.getOrNull(ui.viewPager.currentItem)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The start chain reads ui.activity while the view is built.
        ui.activity = this
        ui.setContentView(this)
        pendingIntent = intent
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (fragments.isEmpty()) pendingIntent = intent else handleIntent(intent)
    }

    /**
     * Called once the start chain has finished: one home tab per menu item, the navigation and
     * the pager joined both ways, the splash overlay kept until the first home page has loaded,
     * and the old-account transfer offered.
     */
    fun loadView() {
        val menu = ui.navigation.menu
        fragments.clear()
        for (i in 0 until menu.size()) {
            fragments += BaseWebViewFragment(homeUrl(menu.getItem(i).itemId)).apply {
                arguments?.putBoolean("ARG_MAIN", true)
            }
        }
        ui.viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = fragments.size
            override fun getItem(position: Int) = fragments[position]
        }
        ui.navigation.setOnNavigationItemSelectedListener { item ->
            (0 until menu.size()).firstOrNull { menu.getItem(it) == item }?.let { ui.viewPager.setCurrentItem(it, false) }
            true
        }
        ui.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                menu.getItem(position).isChecked = true
            }
        })
        fragments[0].webViewObservable.filter { it.status == BaseWebViewFragment.Status.LOADED }
                .take(1).subscribe { ui.loaded() }
        DataTransferMgr.check(this)
        pendingIntent?.let { handleIntent(it) }
        pendingIntent = null
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action != INTENT_ACTION.MAIN) return
        supportFragmentManager.executePendingTransactions()
        val fragment = currentFragment ?: return
        intent.getStringExtra("ARG_URL")?.let { url ->
            fragment.url = if (url.startsWith("/")) "${BASE_URL}mobileapp/android$url" else url
        }
        if (intent.getBooleanExtra("ARG_BACK_TO_HOME", false)) {
            fragment.backToHome()
        }
    }

    override fun onBackPressed() {
        if (currentFragment?.onBackPressed() != true) super.onBackPressed()
    }

    companion object {
        /** The page of a home tab, on the service's host (the host setting, as the API). */
        fun homeUrl(itemId: Int): String = BASE_URL + "mobileapp/android/" + when (itemId) {
            R.id.home_ranking -> "ranking/"
            R.id.home_new -> "book/new/"
            R.id.home_bookshelf -> "bookshelf/"
            R.id.home_my_page -> "mypage/"
            R.id.home_login -> "login/"
            else -> ""
        }
    }
}
