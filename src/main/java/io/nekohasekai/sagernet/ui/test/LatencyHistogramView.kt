package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import io.nekohasekai.sagernet.R

/**
 * A histogram of test latencies: the range from 0 to the slowest is cut into [BUCKETS] equal
 * buckets, and each bar is as tall as its share of the fullest bucket.
 */
class LatencyHistogramView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var counts = IntArray(0)
    private val bar = Paint().apply { color = context.getColor(R.color.chart_ok) }

    fun setLatencies(latenciesMs: IntArray) {
        val slowest = latenciesMs.maxOrNull() ?: 0
        counts = IntArray(if (slowest > 0) BUCKETS else 0)
        if (slowest > 0) for (ms in latenciesMs) {
            if (ms > 0) counts[minOf(BUCKETS - 1, ms * BUCKETS / (slowest + 1))]++
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fullest = counts.maxOrNull() ?: return
        if (fullest == 0) return
        val w = (width - paddingLeft - paddingRight).toFloat() / counts.size
        val h = (height - paddingTop - paddingBottom).toFloat()
        val bottom = paddingTop + h
        counts.forEachIndexed { i, n ->
            val left = paddingLeft + i * w
            canvas.drawRect(left + w * 0.1f, bottom - h * n / fullest, left + w * 0.9f, bottom, bar)
        }
    }

    companion object {
        const val BUCKETS = 12
    }
}
