/*
 * Holds the mutable live progress of one scan, covering counters, stage text, hits, errors and a
 * short rolling log.
 */
package io.nekohasekai.sagernet.bg.scan

data class ScanLiveState(
    var running: Boolean = false,
    var stopping: Boolean = false,
    var tested: Long = 0,
    var total: Long = 0,
    var found: Int = 0,
    var removed: Int = 0,
    var stage: String = "",
    var log: List<String> = emptyList(),
    var error: String = "",
    var warpJunk: Boolean = false,
    var warpHttp2: Boolean = false,
    var hits: List<WarpHit> = emptyList(),
    var probed: Long = 0,
    var probePassed: Long = 0,
    var urlTested: Long = 0,
    var urlPassed: Long = 0,
    var resultListId: Long = -1L,
) {

    fun pushLog(line: String) {
        // Only the newest LOG_LINES entries are kept; with the limit of 3, a fourth push drops the
        // oldest line.
        log = (log + line).takeLast(LOG_LINES)
    }

    companion object {
        const val LOG_LINES = 3
    }
}
