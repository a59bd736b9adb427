/*
 * Samples traffic counters, process CPU share and core status into a 600-row series that clients
 * read incrementally. record adds a row only when the previous call was under 2.5 s earlier, and
 * stopped adds one all-NaN break row. batch copies the tail a client lacks, found from the random
 * session id and serial, the count of pushed rows. All three methods are synchronized on the
 * object.
 */
package io.nekohasekai.sagernet.bg

import android.os.Process
import android.os.SystemClock
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import io.dravotia.mobile.Instance
import io.dravotia.mobile.StatusMessage
import java.util.Arrays
import kotlin.random.Random

object LiveStatsRecorder {

    const val CAPACITY = 600
    private const val GAP_MS = 2_500L
    private const val FIELD_COUNT = 7

    private val session = Random.nextLong(1, Long.MAX_VALUE)
    private var serial = 0L

    private val series = LiveSeries(CAPACITY, FIELD_COUNT)
    private val point = FloatArray(FIELD_COUNT)
    private var lastTick = 0L
    private var lastCpuMs = 0L
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    @Synchronized
    fun batch(clientSession: Long, clientSerial: Long): LiveStatsBatch {
        val base = if (clientSession == session) clientSerial else 0L
        // Rows the client lacks are serial minus its serial, clamped to what the ring still holds;
        // e.g. serial 1000, client 950, size 600 gives the last 50 rows, while a foreign session
        // gives all 600.
        val count = (serial - base).coerceIn(0, series.size.toLong()).toInt()
        val start = series.size - count
        val metrics = FloatArray(count * FIELD_COUNT)
        repeat(count) { i ->
            repeat(FIELD_COUNT) { field ->
                metrics[i * FIELD_COUNT + field] = series.value(field, start + i)
            }
        }
        val times = LongArray(count) { series.time(start + it) }
        return LiveStatsBatch(session, serial, times, metrics)
    }

    @Synchronized
    fun record(
        uplink: Long,
        downlink: Long,
        directUplink: Long,
        directDownlink: Long,
        instance: Instance?,
    ) {
        val now = SystemClock.elapsedRealtime()
        val cpuMs = Process.getElapsedCpuTime()
        val tickElapsedMs = now - lastTick
        // A first call, a pause over 2.5 s, or a clock that did not advance only resets the
        // baseline, so the CPU delta is never taken across a gap.
        val gap = lastTick == 0L || tickElapsedMs > GAP_MS || tickElapsedMs <= 0L
        val prevCpuMs = lastCpuMs
        lastTick = now
        lastCpuMs = cpuMs
        if (gap) return

        val status: StatusMessage? = if (instance == null) null else runCatching { instance.status() }.getOrNull()

        var i = 0
        // Each row's pair is down then up, as LiveGraphsFragment reads them: the proxy's, then
        // the direct outbound's.
        point[i++] = downlink.toFloat()
        point[i++] = uplink.toFloat()
        point[i++] = directDownlink.toFloat()
        point[i++] = directUplink.toFloat()
        // 归一: 差值是累计 CPU 毫秒, 除以挂钟毫秒 = 1 核满载的倍数; 再除核数折成占总 CPU 百分比
        point[i++] = ((cpuMs - prevCpuMs).coerceAtLeast(0L) * 100f / tickElapsedMs) / cores
        // Memory that is absent or not positive, and a failed status call, are stored as NaN.
        point[i++] = status?.memory?.takeIf { it > 0 }?.toFloat() ?: Float.NaN
        point[i] = status?.connectionsIn?.toFloat() ?: Float.NaN

        series.push(now, point)
        serial++
    }

    @Synchronized
    fun stopped() {
        // Clearing lastTick makes the next record call a gap that only resets the baseline.
        lastTick = 0L
        // One all-NaN point marks the break; a first field that is already NaN means the marker
        // was pushed.
        if (series.size == 0 || series.value(0, series.size - 1).isNaN()) return
        Arrays.fill(point, Float.NaN)
        series.push(SystemClock.elapsedRealtime(), point)
        serial++
    }
}
