/*
 * setValues stores the fractions and redraws. onDraw splits the padded height into one slot per
 * value and draws a faint full-width track in each slot, with the value's bar drawn over it.
 */
package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import io.nekohasekai.sagernet.R

/**
 * A rank row's speed bars: one horizontal bar per value, stacked top to bottom, each as long as its
 * fraction (0..1) of the row's width.
 */
class SpeedBarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var fractions = FloatArray(0)
    /**
     * Keeps the pending colour's RGB, sets its alpha byte to 0x40, and so draws the track faintly
     * behind the bar.
     */
    private val track = Paint().apply { color = context.getColor(R.color.chart_pending) and 0x00FFFFFF or 0x40000000 }
    private val bar = Paint().apply { color = context.getColor(R.color.live_proxy) }

    fun setValues(vararg fractions: Float) {
        this.fractions = fractions
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (fractions.isEmpty()) return
        val w = (width - paddingLeft - paddingRight).toFloat()
        val slot = (height - paddingTop - paddingBottom).toFloat() / fractions.size
        fractions.forEachIndexed { i, f ->
            val top = paddingTop + i * slot
            // Each bar fills 80% of its slot, leaving a gap before the next one. Two values in 50
            // px give 25 px slots and bars 20 px tall.
            val bottom = top + slot * 0.8f
            canvas.drawRect(paddingLeft.toFloat(), top, paddingLeft + w, bottom, track)
            // Clamping keeps a fraction below 0 or above 1 inside the track.
            canvas.drawRect(paddingLeft.toFloat(), top, paddingLeft + w * f.coerceIn(0f, 1f), bottom, bar)
        }
    }
}
