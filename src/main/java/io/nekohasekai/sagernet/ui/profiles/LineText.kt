package io.nekohasekai.sagernet.ui.profiles

import android.view.View
import android.widget.TextView

// Two texts laid out on one line share a baseline: the line is as tall as the highest ascent
// plus the lowest descent of the visible texts.

private fun TextView.shown() = visibility != View.GONE

internal fun lineTextHeight(a: TextView, b: TextView): Int {
    val texts = listOf(a, b).filter { it.shown() }
    if (texts.isEmpty()) return 0
    val ascent = texts.maxOf { it.baseline.coerceAtLeast(0) }
    val descent = texts.maxOf { it.measuredHeight - it.baseline.coerceAtLeast(0) }
    return ascent + descent
}

/** The top of [view] in a line of [lineHeight] that centres the shared baseline of [a] and [b]. */
internal fun lineTextTop(view: View, lineHeight: Int, a: TextView, b: TextView): Int {
    val texts = listOf(a, b).filter { it.shown() }
    val textHeight = lineTextHeight(a, b)
    val top = ((lineHeight - textHeight) / 2).coerceAtLeast(0)
    if (view !is TextView || texts.isEmpty()) return top
    val ascent = texts.maxOf { it.baseline.coerceAtLeast(0) }
    return top + ascent - view.baseline.coerceAtLeast(0)
}
