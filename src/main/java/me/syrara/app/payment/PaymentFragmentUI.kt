/*
 * Builds the payment screen's layout with Anko: a vertical list of a yellow centred heading, a
 * description text, a scrolling list that fills the spare height, and a bottom text view. The
 * three lateinit fields are assigned while createView runs, so they can only be read after
 * createView has been called.
 */
package me.syrara.app.payment

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class PaymentFragmentUI : AnkoComponent<PaymentFragment>
{

    /**
     * Each of these is set inside createView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var restoreView: View
    lateinit var recycler : RecyclerView
    lateinit var descriptionView: TextView

    override fun createView(ui: AnkoContext<PaymentFragment>): LinearLayout = ui.linearLayout {
        orientation = LinearLayout.VERTICAL
        textView {
            textResource = R.string.pay_for_coin
            backgroundResource = R.color.yellow
            textSize = 18f
            textColorResource = android.R.color.black
            verticalPadding = dip(12)
            gravity = Gravity.CENTER
        }
        .lparams(matchParent, wrapContent)
        {

        }
        textView {
            textColorResource = R.color.agreement_text
            horizontalPadding = dip(24)
            verticalPadding = dip(12)
            gravity = Gravity.START
            // Keeps this description view so its text can be set after the layout is built; no
            // text is given here.
            descriptionView = this
        }
        .lparams(matchParent, wrapContent)
        {

        }
        // With weight 1 and zero spare space, the list takes whatever height the other three views
        // leave, so the bottom view stays on screen.
        recycler = recyclerView()
        {
            // A RecyclerView lays out no items until it has a layout manager.
            layoutManager = LinearLayoutManager(context)
        }
        .lparams(matchParent, matchParent, weight = 1F)
        {

        }
        // The bottom view gets no text or style here.
        restoreView = textView()
        {

        }.lparams(matchParent, wrapContent)
        {

        }
    }
}
