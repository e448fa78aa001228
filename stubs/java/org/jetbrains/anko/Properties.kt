/*
 * Stand-in for Anko's helpers (org.jetbrains.anko, not served): dip/sp, matchParent/wrapContent,
 * the write-only view properties, margins and paddings, and the RelativeLayout rules.
 * As in Anko, the write-only properties have no getter: reading one throws.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun View.sp(value: Int): Int = context.sp(value)
fun AnkoContext<*>.dip(value: Int): Int = ctx.dip(value)

private fun noGetter(name: String): Nothing = throw UnsupportedOperationException("'$name' has no getter")

var View.backgroundResource: Int
    get() = noGetter("backgroundResource")
    set(v) = setBackgroundResource(v)

var View.backgroundColor: Int
    get() = noGetter("backgroundColor")
    set(v) = setBackgroundColor(v)

var View.backgroundColorResource: Int
    get() = noGetter("backgroundColorResource")
    set(v) = setBackgroundColor(ContextCompat.getColor(context, v))

var ImageView.imageResource: Int
    get() = noGetter("imageResource")
    set(v) = setImageResource(v)

var TextView.textColor: Int
    get() = noGetter("textColor")
    set(v) = setTextColor(v)

var TextView.textColorResource: Int
    get() = noGetter("textColorResource")
    set(v) = setTextColor(ContextCompat.getColor(context, v))

var TextView.textResource: Int
    get() = noGetter("textResource")
    set(v) = setText(v)

var View.verticalPadding: Int
    get() = noGetter("verticalPadding")
    set(v) = setPadding(paddingLeft, v, paddingRight, v)

var View.horizontalPadding: Int
    get() = noGetter("horizontalPadding")
    set(v) = setPadding(v, paddingTop, v, paddingBottom)

var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter("margin")
    set(v) = setMargins(v, v, v, v)

var ViewGroup.MarginLayoutParams.verticalMargin: Int
    get() = noGetter("verticalMargin")
    set(v) {
        topMargin = v
        bottomMargin = v
    }

var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = noGetter("horizontalMargin")
    set(v) {
        leftMargin = v
        rightMargin = v
    }

fun RelativeLayout.LayoutParams.above(id: Int) = addRule(RelativeLayout.ABOVE, id)
fun RelativeLayout.LayoutParams.below(id: Int) = addRule(RelativeLayout.BELOW, id)
fun RelativeLayout.LayoutParams.below(view: View) = below(view.id)
fun RelativeLayout.LayoutParams.leftOf(id: Int) = addRule(RelativeLayout.LEFT_OF, id)
fun RelativeLayout.LayoutParams.rightOf(id: Int) = addRule(RelativeLayout.RIGHT_OF, id)
fun RelativeLayout.LayoutParams.sameTop(id: Int) = addRule(RelativeLayout.ALIGN_TOP, id)
fun RelativeLayout.LayoutParams.sameBottom(id: Int) = addRule(RelativeLayout.ALIGN_BOTTOM, id)
fun RelativeLayout.LayoutParams.sameLeft(id: Int) = addRule(RelativeLayout.ALIGN_LEFT, id)
fun RelativeLayout.LayoutParams.sameRight(id: Int) = addRule(RelativeLayout.ALIGN_RIGHT, id)
fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
