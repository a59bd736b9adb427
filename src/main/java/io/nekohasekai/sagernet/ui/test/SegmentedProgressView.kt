/*
 * setCounts stores the three counts and redraws, and onDraw splits the padded width among them in
 * proportion. Each segment starts where the previous one ended, so together the three fill the
 * width exactly.
 */
package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import io.nekohasekai.sagernet.R

/** A test run's progress in three parts, left to right: passed (green), failed (red), still pending (grey). */
class SegmentedProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var ok = 0
    private var failed = 0
    private var pending = 0
    private val paints = intArrayOf(R.color.chart_ok, R.color.chart_failed, R.color.chart_pending)
        .map { Paint().apply { color = context.getColor(it) } }

    fun setCounts(ok: Int, failed: Int, pending: Int) {
        this.ok = ok
        this.failed = failed
        this.pending = pending
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val total = ok + failed + pending
        // With nothing to share out there is nothing to draw, and returning here also keeps the
        // division below off zero.
        if (total <= 0) return
        val w = (width - paddingLeft - paddingRight).toFloat()
        var left = paddingLeft.toFloat()
        // Index i picks the paint at the same position, so this order must match paints. Example:
        // ok 3, failed 1 and pending 0 on 400 px give 300 px of green, 100 px of red and an empty
        // grey segment.
        intArrayOf(ok, failed, pending).forEachIndexed { i, n ->
            val right = left + w * n / total
            canvas.drawRect(left, paddingTop.toFloat(), right, (height - paddingBottom).toFloat(), paints[i])
            left = right
        }
    }
}
