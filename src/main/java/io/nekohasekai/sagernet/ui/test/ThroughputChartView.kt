/*
 * setSamples stores the series and redraws. onDraw builds one polyline through the samples, spread
 * evenly across the padded width and scaled to the largest. It then fills a closed copy of that
 * line down to the bottom edge and strokes the line on top. The same path object is reset and
 * reused on every draw.
 */
package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import io.nekohasekai.sagernet.R

/** The speed test's throughput over time: samples (bytes per second) left to right, scaled to the highest. */
class ThroughputChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var samples = FloatArray(0)
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = context.getColor(R.color.live_proxy)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = line.color and 0x00FFFFFF or 0x40000000 }
    private val path = Path()

    fun setSamples(samples: FloatArray) {
        this.samples = samples
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val max = samples.maxOrNull() ?: return
        // A single sample cannot make a line, and a zero maximum would divide by zero below.
        if (max <= 0f || samples.size < 2) return
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val bottom = paddingTop + h
        path.reset()
        samples.forEachIndexed { i, v ->
            val x = paddingLeft + w * i / (samples.size - 1)
            val y = bottom - h * (v / max).coerceIn(0f, 1f)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // This works on a copy, so closing the area leaves the stroked line open.
        val area = Path(path).apply {
            lineTo(paddingLeft + w, bottom)
            lineTo(paddingLeft.toFloat(), bottom)
            close()
        }
        canvas.drawPath(area, fill)
        canvas.drawPath(path, line)
    }
}
