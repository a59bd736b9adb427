package io.nekohasekai.sagernet.widget

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding

/** Insets of the system bars and the display cutout, which content must keep clear of. */
private fun WindowInsetsCompat.bars() =
    getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

/** Pads an app bar below the status bar. */
fun applyTopInset(view: View) {
    val top = view.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        v.updatePadding(top = top + insets.bars().top)
        insets
    }
    ViewCompat.requestApplyInsets(view)
}

/**
 * Pads a scrolling list so its last item (and with [top] its first) can scroll clear of the system
 * bars, while the list itself still draws under them.
 */
@JvmName("applyListInsetsTo")
fun applyListInsets(view: View, top: Boolean = false) {
    if (view is ViewGroup) view.clipToPadding = false
    val start = view.paddingStart
    val initialTop = view.paddingTop
    val end = view.paddingEnd
    val bottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.bars()
        val rtl = v.layoutDirection == View.LAYOUT_DIRECTION_RTL
        v.setPaddingRelative(
            start + if (rtl) bars.right else bars.left,
            initialTop + if (top) bars.top else 0,
            end + if (rtl) bars.left else bars.right,
            bottom + bars.bottom,
        )
        insets
    }
    ViewCompat.requestApplyInsets(view)
}

fun View.applyListInsets(top: Boolean = false) = applyListInsets(this, top)

/** Adds the system-bar insets of the chosen sides to the view's own padding. */
@JvmName("applyInsetPaddingTo")
fun applyInsetPadding(
    view: View, start: Boolean = false, top: Boolean = false, end: Boolean = false,
    bottom: Boolean = false, left: Boolean = false, right: Boolean = false,
) {
    val initial = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val add = sides(v, insets, start, top, end, bottom, left, right)
        v.setPadding(initial[0] + add[0], initial[1] + add[1], initial[2] + add[2], initial[3] + add[3])
        insets
    }
    ViewCompat.requestApplyInsets(view)
}

fun View.applyInsetPadding(
    start: Boolean = false, top: Boolean = false, end: Boolean = false,
    bottom: Boolean = false, left: Boolean = false, right: Boolean = false,
) = applyInsetPadding(this, start, top, end, bottom, left, right)

/** Adds the system-bar insets of the chosen sides to the view's margins. */
fun applyInsetMargin(
    view: View, start: Boolean = false, top: Boolean = false, end: Boolean = false,
    bottom: Boolean = false, left: Boolean = false, right: Boolean = false,
) {
    val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    val initial = intArrayOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin)
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val add = sides(v, insets, start, top, end, bottom, left, right)
        v.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            setMargins(initial[0] + add[0], initial[1] + add[1], initial[2] + add[2], initial[3] + add[3])
        }
        insets
    }
    ViewCompat.requestApplyInsets(view)
}

/** The inset to add on each physical side (left, top, right, bottom); start/end follow the layout direction. */
private fun sides(
    v: View, insets: WindowInsetsCompat, start: Boolean, top: Boolean, end: Boolean,
    bottom: Boolean, left: Boolean, right: Boolean,
): IntArray {
    val bars = insets.bars()
    val rtl = v.layoutDirection == View.LAYOUT_DIRECTION_RTL
    val l = left || (if (rtl) end else start)
    val r = right || (if (rtl) start else end)
    return intArrayOf(
        if (l) bars.left else 0, if (top) bars.top else 0,
        if (r) bars.right else 0, if (bottom) bars.bottom else 0,
    )
}
