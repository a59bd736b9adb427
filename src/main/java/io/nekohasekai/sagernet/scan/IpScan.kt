/*
 * Holds the state of one scan, which runs from a base list into a result list, along with its
 * config, status and two pairs of progress counters. In Initial mode the scan advances cursor
 * against total, and in RescanResult mode it advances rescanCursor against rescanTotal. Mode and
 * Status turn integer codes back into values, and any unknown code falls back to Initial or Idle.
 */
package io.nekohasekai.sagernet.scan

class IpScan(
    var id: Long = -1,
    var name: String = "",
    var kind: Kind = Kind.Warp,
    var baseListId: Long = -1,
    var resultListId: Long = -1,
    var config: ScanConfig = ScanConfig(),
    var status: Status = Status.Idle,
    var mode: Mode = Mode.Initial,
    // hidden snapshot list of the initial scan; -1 if none
    var snapshotListId: Long = -1,
    var seed: Long = 0,
    var cursor: Long = 0,
    var total: Long = 0,
    // ScanConfig.targetSpecHash of the scanned target set
    var specHash: String = "",
    var rescanSnapshotListId: Long = -1,
    var rescanCursor: Long = 0,
    var rescanTotal: Long = 0,
    var found: Int = 0,
    var removed: Int = 0,
    var lastError: String = "",
    var startedAt: Long = 0,
    var finishedAt: Long = 0,
) {
    enum class Kind(val code: Int) {
        Warp(1),
        Resolver(2),
    }

    enum class Mode(val code: Int) {
        Initial(0),
        RescanResult(1),
        ;

        companion object {
            @JvmStatic
            fun of(code: Int) = if (code == RescanResult.code) RescanResult else Initial
        }
    }

    enum class Status(val code: Int) {
        Idle(0),
        Running(1),
        Paused(2),
        Completed(3),
        Failed(4),
        ;

        companion object {
            @JvmStatic
            fun of(code: Int) = entries.firstOrNull { it.code == code } ?: Idle
        }
    }

    /**
     * Needs a snapshot list and a nonzero total, and compares the two as unsigned, so a total of
     * -1 reads as the largest unsigned value and cursor 5 is still below it.
     */
    fun canResumeInitial(): Boolean = snapshotListId >= 0 && total != 0L && cursor.toULong() < total.toULong()

    /**
     * Picks the counter pair that matches mode, so callers can show progress without checking
     * which phase the scan is in.
     */
    val activeCursor: Long get() = if (mode == Mode.RescanResult) rescanCursor else cursor

    val activeTotal: Long get() = if (mode == Mode.RescanResult) rescanTotal else total

    companion object {
        @JvmStatic
        fun defaultConfig(kind: Kind) = ScanConfig(
            concurrency = 64,
            spawnIntervalMs = 2,
        ).apply {
            // Resolver scans start with no ports, List port mode, no shuffle and a stop after 20.
            // Warp keeps the ScanConfig defaults: Merge, shuffle on and stopAfter 0.
            if (kind == Kind.Resolver) {
                ports = emptyList()
                portMode = ScanConfig.PortMode.List
                shuffle = false
                stopAfter = 20
            }
        }
    }
}
