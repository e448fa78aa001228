/*
 * Builds and fills one tappable list row showing an icon, a title and a price. Callers create a
 * row with VH(context, parent), which goes through the companion's invoke: createView builds the
 * row layout and the result is wrapped in a holder. bind then sets the title, the cost and the
 * click action. The holder finds its text views by the ids that createView gives them, so those
 * ids must stay the same in both places.
 */
package me.syrara.app.payment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.syrara.app.support.attribute
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalMargin

class VH(val view: View) : RecyclerView.ViewHolder(view)
{
    /**
     * Looked up once, when the holder is built, so later binds reuse these references.
     */
    private val textView = view.findViewById<TextView>(R.id.textView)
    private val costView = view.findViewById<TextView>(R.id.costView)

    fun bind(title: String, cost: Int, block: () -> Unit)
    {
        // Each bind replaces the listener, so a recycled row runs only the block from its latest
        // bind.
        view.setOnClickListener {
            block()
        }
        textView.text = title
        // The cost is shown as a whole number after a full-width yen sign, for example 6 becomes
        // "￥6", with no decimals or digit grouping.
        costView.text = "￥$cost"
    }

    companion object : AnkoComponent<ViewGroup>
    {
        /**
         * Lets callers write VH(context, parent) as if calling a constructor; the row view is
         * built and returned, not added to owner here.
         */
        operator fun invoke(context: Context, owner: ViewGroup): VH
        {
            return VH(createView(AnkoContext.create(context, owner)))
        }

        override fun createView(ui: AnkoContext<ViewGroup>): RelativeLayout
        {
            return ui.relativeLayout {
                    // Uses the resource resolved from the theme's selectableItemBackground
                    // attribute, so the row shows the theme's touch feedback when tapped.
                    backgroundResource = ui.attribute(android.R.attr.selectableItemBackground).resourceId

                    imageView {
                        id = R.id.icon
                        imageResource = R.drawable.ic_coin
                    }.lparams {
                        horizontalMargin = dip(24)
                        verticalMargin = dip(12)
                        alignParentLeft()
                        centerVertically()
                    }

                    textView {
                        id = R.id.textView
                        textSize = 16f
                    }.lparams {
                        verticalMargin = dip(12)
                        rightOf(R.id.icon)
                        // Refers to the cost view declared below; RelativeLayout matches ids when
                        // it lays out, so declaration order does not matter.
                        leftOf(R.id.costView)
                        centerVertically()

                    }

                    textView {
                        id = R.id.costView
                    }.lparams {
                        horizontalMargin = dip(24)
                        verticalMargin = dip(12)
                        // Pins the price to the right edge, and the title fills the space between
                        // the icon and the price.
                        alignParentRight()
                        centerVertically()
                    }
                }
        }

    }
}
