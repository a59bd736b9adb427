package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.LiveSeries

/**
 * A time chart of [LiveSeries] fields: one line per visible row and column, the newest sample at
 * the right edge, [windowMs] wide, with a vertical grid line every [tickMs]. A sparkline draws the
 * lines alone, without grid or scale label.
 */
class LiveChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** A series group: [fields] holds one series field per column; [fill] shades under its filled columns. */
    class Row(val key: String, val label: String, val color: Int, val fill: Boolean, val fields: IntArray)

    /** A direction shared by every row: drawn [dashed] or solid, shaded when [fill] and the row's fill agree. */
    class Column(val key: String, val symbol: String, val dashed: Boolean, val fill: Boolean)

    /** How values read on this chart; [fixedMax] pins the top of the scale (NaN: follow the data). */
    class Axis(val fixedMax: Float = Float.NaN, private val formatter: (Float) -> String) {
        fun format(value: Float) = formatter(value)
    }

    companion object {
        fun percentAxis() = Axis(100f) { "%.0f%%".format(it) }
        fun countAxis() = Axis { Math.round(it).toString() }
        fun rateAxis(context: Context) = Axis { Formatter.formatFileSize(context, it.toLong()) + "/s" }
        fun bytesAxis(context: Context) = Axis { Formatter.formatFileSize(context, it.toLong()) }
        fun proxyColor(context: Context) = context.getColor(R.color.live_proxy)
        fun directColor(context: Context) = context.getColor(R.color.live_direct)
        fun coreColor(context: Context) = context.getColor(R.color.live_core)
    }

    var windowMs = 120_000L
    var tickMs = 30_000L
    var smooth = false
    var hiddenRows: Set<String> = emptySet()
    var hiddenColumns: Set<String> = emptySet()

    private var rows: List<Row> = emptyList()
    private var columns: List<Column> = emptyList()
    private var axis = countAxis()
    private var sparkline = false
    private var series: LiveSeries? = null

    /** The top of the scale: the highest value drawn since the last [resetView], so it does not jump. */
    private var peak = 0f

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        strokeJoin = Paint.Join.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val gridPaint = Paint().apply {
        color = 0x40808080
        strokeWidth = density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF808080.toInt()
        textSize = 11 * resources.displayMetrics.scaledDensity
    }
    private val dash = DashPathEffect(floatArrayOf(4 * density, 3 * density), 0f)
    private val path = Path()

    fun setup(rows: List<Row>, columns: List<Column>, axis: Axis, sparkline: Boolean = false) {
        this.rows = rows
        this.columns = columns
        this.axis = axis
        this.sparkline = sparkline
        invalidate()
    }

    fun setData(series: LiveSeries) {
        this.series = series
        invalidate()
    }

    fun resetView() {
        peak = 0f
        invalidate()
    }

    private fun value(series: LiveSeries, field: Int, index: Int): Float {
        if (!smooth) return series.value(field, index)
        // Three-point moving average; NaN neighbours are left out.
        var sum = 0f
        var count = 0
        for (i in maxOf(0, index - 1)..minOf(series.size - 1, index + 1)) {
            val v = series.value(field, i)
            if (!v.isNaN()) {
                sum += v
                count++
            }
        }
        return if (count == 0) Float.NaN else sum / count
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0) return
        val left = paddingLeft.toFloat()
        val bottom = (paddingTop + h).toFloat()
        val now = SystemClock.elapsedRealtime()
        val start = now - windowMs
        fun x(time: Long) = left + (time - start).toFloat() / windowMs * w

        if (!sparkline && tickMs > 0) {
            var tick = now - (now % tickMs)
            while (tick > start) {
                canvas.drawLine(x(tick), paddingTop.toFloat(), x(tick), bottom, gridPaint)
                tick -= tickMs
            }
            canvas.drawLine(left, bottom, left + w, bottom, gridPaint)
        }

        val series = series ?: return
        val first = series.lowerBound(start)
        val visible = rows.filter { it.key !in hiddenRows }
        val lines = columns.indices.filter { columns[it].key !in hiddenColumns }
        for (row in visible) for (c in lines) {
            val field = row.fields.getOrNull(c) ?: continue
            for (i in first until series.size) {
                val v = value(series, field, i)
                if (!v.isNaN() && v > peak) peak = v
            }
        }
        val top = if (axis.fixedMax.isNaN()) peak else axis.fixedMax
        if (top <= 0f) return
        fun y(v: Float) = bottom - (v / top).coerceIn(0f, 1f) * h

        for (row in visible) for (c in lines) {
            val column = columns[c]
            val field = row.fields.getOrNull(c) ?: continue
            path.reset()
            var firstX = Float.NaN
            var lastX = Float.NaN
            for (i in first until series.size) {
                val v = value(series, field, i)
                if (v.isNaN()) continue
                val px = x(series.time(i))
                if (firstX.isNaN()) {
                    path.moveTo(px, y(v))
                    firstX = px
                } else {
                    path.lineTo(px, y(v))
                }
                lastX = px
            }
            if (firstX.isNaN()) continue
            if (row.fill && column.fill) {
                val area = Path(path)
                area.lineTo(lastX, bottom)
                area.lineTo(firstX, bottom)
                area.close()
                fillPaint.color = row.color and 0x00FFFFFF or 0x40000000
                canvas.drawPath(area, fillPaint)
            }
            linePaint.color = row.color
            linePaint.pathEffect = if (column.dashed) dash else null
            canvas.drawPath(path, linePaint)
        }
        if (!sparkline) canvas.drawText(axis.format(top), left + 4 * density, paddingTop + labelPaint.textSize, labelPaint)
    }
}
