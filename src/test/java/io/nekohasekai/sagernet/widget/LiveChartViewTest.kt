package io.nekohasekai.sagernet.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import io.nekohasekai.sagernet.bg.LiveSeries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveChartViewTest {

    private fun pixelsOf(view: View, color: Int): Int {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 200, 100)
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(200 * 100).also { bitmap.getPixels(it, 0, 200, 0, 0, 200, 100) }
        return pixels.count { it == color }
    }

    /** The series' samples in the window are drawn in their row's colour; a hidden row is not. */
    @Test
    fun drawsVisibleRowsOnly() {
        val chart = LiveChartView(RuntimeEnvironment.getApplication())
        val color = 0xFFFF0000.toInt()
        chart.setup(listOf(LiveChartView.Row("r", "r", color, false, intArrayOf(0))), listOf(LiveChartView.Column("c", "", false, false)), LiveChartView.countAxis(), true)
        val series = LiveSeries(10, 1)
        val now = SystemClock.elapsedRealtime()
        for (i in 0 until 5) series.push(now - 4000 + i * 1000L, floatArrayOf(i * 10f))
        chart.setData(series)
        chart.windowMs = 5000
        assertTrue(pixelsOf(chart, color) > 50)
        chart.hiddenRows = setOf("r")
        assertEquals(0, pixelsOf(chart, color))
    }
}
