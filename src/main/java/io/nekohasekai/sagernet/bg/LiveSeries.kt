/*
 * Keeps a fixed-size ring of rows, each a timestamp and `fields` floats, addressed by logical
 * index where 0 is the oldest row; once full, each push overwrites the oldest row.
 */
package io.nekohasekai.sagernet.bg

class LiveSeries(val capacity: Int, val fields: Int) {
    private val times = LongArray(capacity)
    private val values = FloatArray(capacity * fields)
    private var head = 0
    var size = 0
        private set

    private fun slot(offset: Int): Int {
        val index = head + offset
        // Offset is below capacity, so one subtraction wraps it; e.g. capacity 600, head 590,
        // offset 15 gives slot 5.
        return if (index >= capacity) index - capacity else index
    }

    fun clear() {
        head = 0
        size = 0
    }

    val latestTime: Long
        get() = if (size == 0) 0L else time(size - 1)

    /**
     * Binary search for the first index whose time is not below the given time, or size if none;
     * it assumes times were pushed in nondecreasing order.
     */
    fun lowerBound(time: Long): Int {
        var lo = 0
        var hi = size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (time(mid) < time) lo = mid + 1 else hi = mid
        }
        return lo
    }

    fun time(index: Int) = times[slot(index)]

    fun value(field: Int, index: Int) = values[slot(index) * fields + field]

    fun push(time: Long, values: FloatArray, start: Int = 0) {
        val slot: Int
        if (size == capacity) {
            slot = head
            head = slot(1)
        } else {
            slot = slot(size)
            size++
        }
        times[slot] = time
        System.arraycopy(values, start, this.values, slot * fields, fields)
    }
}
