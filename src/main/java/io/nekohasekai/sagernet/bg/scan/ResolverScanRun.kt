/*
 * One resolver scan: probes the scan's targets through the core's scan session in batches, keeps
 * the resolvers that answer through the DNS tunnel in the scan's result list, and stores the
 * cursor after every batch so a paused scan resumes where it stopped. An initial pass reads a
 * hidden snapshot of the base list; a rescan reads a snapshot of the result list and removes the
 * resolvers that no longer answer (only once some rescanned resolver of the same family answered,
 * see RescanRemovals). Work runs on one worker thread; a tick thread copies the core's counters.
 */
package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import io.nekohasekai.sagernet.scan.IpScansRepo
import io.nekohasekai.sagernet.scan.ScanProfiles
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * Only the worker thread touches the scan row and the pass fields; the tick thread and outside
 * callers share only live, under lock, and the atomic or volatile flags.
 */
internal class ResolverScanRun(
    private val scan: IpScan,
    private val mode: StartMode,
    private val profile: ProxyEntity,
    private val hooks: ScanRunHooks,
) : ScanRun {

    /**
     * Built from the scan id, the start time and a counter shared by all runs, so two runs of one
     * scan started in the same millisecond still get different core sessions.
     */
    private val session = "resolver-${scan.id}-${System.currentTimeMillis()}-${sessionCounter.getAndIncrement()}"

    /**
     * Set by requestStop and never cleared; the worker checks it before each batch and after the
     * loop, and run reads it to tell a stop from a failure.
     */
    private val stop = AtomicBoolean(false)
    private val finalized = AtomicBoolean(false)
    @Volatile
    private var persist = true
    @Volatile
    private var tickStop = false

    /** Guards live only; the scan row and the pass fields belong to the worker. */
    private val lock = Any()
    /**
     * Starts from the stored row, so a resumed scan shows its saved cursor, total and counts
     * before its first batch returns.
     */
    private val live = ScanLiveState(
        running = true,
        tested = scan.activeCursor,
        total = scan.activeTotal,
        found = scan.found,
        removed = scan.removed,
        stage = str(R.string.scan_stage_preparing),
        resultListId = scan.resultListId,
    )

    override fun getSessionId(): String = session

    override fun isFinalized(): Boolean = finalized.get()

    override fun isStopping(): Boolean = stop.get()

    override fun disablePersist() {
        persist = false
    }

    /**
     * Callers get a copy taken under the lock, with stopping read fresh from the flag.
     */
    override fun liveState(): ScanLiveState = synchronized(lock) {
        live.copy().also { it.stopping = stop.get() }
    }

    /**
     * The worker reads only the flag, so the stop takes effect at the next batch boundary or when
     * the core reports it.
     */
    override fun requestStop() {
        stop.set(true)
        synchronized(lock) { live.stopping = true }
    }

    override fun start() {
        Thread({ run() }, "resolver-scan").start()
        Thread({ tickLoop() }, "resolver-scan-tick").start()
    }

    private fun tickLoop() {
        while (!tickStop) {
            sleep(TICK_MS)
            if (tickStop) break
            val snap = ScanBinding.INSTANCE.query(session, Long.MAX_VALUE - 1) ?: continue
            // Progress is signalled only when probed or probePassed changed, so an idle tick wakes
            // no listener.
            val changed = synchronized(lock) {
                if (live.probed == snap.probed && live.probePassed == snap.probePassed) false else {
                    live.probed = snap.probed
                    live.probePassed = snap.probePassed
                    true
                }
            }
            if (changed) hooks.progress()
        }
    }

    /** execute returns null for a finished pass, "" for a stop and a message for a failure. */
    private fun run() {
        var error = ""
        var completed = false
        try {
            val result = execute()
            completed = result == null
            error = result ?: ""
        } catch (e: Exception) {
            // Any Exception gives its readable message and any other Throwable a generic one, so
            // both can end as Failed.
            error = e.readableMessage
        } catch (e: Throwable) {
            error = str(R.string.scan_error_unexpected)
        }
        // Example: "" after a stop gives Paused; "timeout" with no stop gives Failed; "timeout"
        // after requestStop also gives Paused, so an error while stopping is never stored as a
        // failure.
        val status = when {
            completed -> IpScan.Status.Completed
            error.isNotEmpty() && !stop.get() -> IpScan.Status.Failed
            else -> IpScan.Status.Paused
        }
        if (persist) IpScansRepo.saveStatus(scan.id, status, if (status == IpScan.Status.Failed) error else "")
        finalized.set(true)
        synchronized(lock) {
            live.running = false
            live.error = if (status == IpScan.Status.Failed) error else ""
        }
        // The row is saved and finalized set before listeners hear finished, and the core session
        // is stopped last.
        tickStop = true
        hooks.finished()
        ScanBinding.INSTANCE.stop(session)
    }

    private fun execute(): String? {
        val probe = ScanProfiles.prepareResolverProbe(profile)
        if (!probe.ok) return probe.error
        // A negative id means the result list could not be ensured.
        val resultListId = IpScansRepo.ensureResultList(scan.id)
        if (resultListId < 0) return str(R.string.scan_store_failed)
        scan.resultListId = resultListId
        synchronized(lock) { live.resultListId = resultListId }

        // Resume continues the rescan only when the row is in rescan mode with a snapshot and
        // rescanCursor < rescanTotal; otherwise the row is switched to Initial and the initial
        // pass continues from scan.cursor, e.g. a rescan at 512 of 512 resumes as the initial
        // pass.
        val rescan = when (mode) {
            StartMode.RescanResults -> {
                beginRescan(resultListId) ?: return str(R.string.scan_error_result_list_empty)
                true
            }
            StartMode.FromInitial -> {
                beginInitial() ?: return str(R.string.scan_error_list_empty)
                false
            }
            // ScanEngine hands over a Resume only for a pass that can continue: an unfinished
            // rescan, else the initial pass.
            StartMode.Resume -> (scan.mode == IpScan.Mode.RescanResult && scan.rescanSnapshotListId >= 0 &&
                scan.rescanCursor < scan.rescanTotal).also { if (!it) scan.mode = IpScan.Mode.Initial }
        }
        // The pass reads its own snapshot, not the live result list, so upserts and removals
        // during the pass do not shift the targets under the cursor.
        val snapshotId = if (rescan) scan.rescanSnapshotListId else scan.snapshotListId
        // IPv6 entries are dropped unless the scan allows IPv6; if nothing is left, the run ends
        // as Failed with the empty-list message.
        val entries = IpListsRepo.getEntries(snapshotId).filter { scan.config.scanIpv6 || !RescanRemovals.isV6(it) }
        if (entries.isEmpty()) {
            return str(if (rescan) R.string.scan_error_result_list_empty else R.string.scan_error_list_empty)
        }
        // The seed is stored on the row and replaced only by beginInitial, so a resumed pass sends
        // the same seed as the run that started it.
        val spec = ScanTargetSpec(
            entries,
            scan.config.ports,
            scan.config.portMode.key,
            scan.config.shuffle,
            scan.seed,
        )
        val dns = ScanDnsOptions(probe.protocol, probe.configJson)
        val removals = RescanRemovals()
        // Each pass keeps its own cursor and total, so a rescan leaves the initial pass's position
        // as it was.
        var cursor = if (rescan) scan.rescanCursor else scan.cursor
        var total = if (rescan) scan.rescanTotal else scan.total
        setStage(str(R.string.scan_stage_searching))

        while (!stop.get()) {
            val response = ScanBinding.INSTANCE.probe(
                ScanProbeRequest(
                    session, spec, cursor, BATCH, scan.config.concurrency, scan.config.spawnIntervalMs, dns,
                ),
            )
            if (response.error.isNotEmpty()) {
                // An error while stopping, or one containing "scan stopped", returns "" so the run
                // ends Paused rather than Failed.
                return if (stop.get() || response.error.contains("scan stopped")) "" else response.error
            }
            val from = cursor
            total = response.total
            cursor = response.nextCursor
            val passed = response.results.filter { it.passed }.map { entryOf(it) }
            if (rescan) {
                // Results marked localFailure count as neither passed nor failed here.
                val failed = response.results.filter { !it.passed && !it.localFailure }.map { entryOf(it) }
                IpListsRepo.upsertEntries(resultListId, passed)
                removals.add(passed, failed, from)
                // Removals hands back only the entries it now allows removing; removed grows by
                // what removeEntries returns.
                val removable = removals.takeRemovable()
                if (removable.isNotEmpty()) scan.removed += IpListsRepo.removeEntries(resultListId, removable)
            } else if (passed.isNotEmpty()) {
                // The first batch with answers replaces the result list and resets found to its
                // size; later batches add what upsertEntries returns. Batches with no answers
                // leave the old results in place.
                if (IpScansRepo.replacePending(scan)) {
                    // The first answers of a fresh pass replace the results of the pass before.
                    IpListsRepo.replaceEntries(resultListId, passed)
                    IpScansRepo.clearReplacePending(scan)
                    scan.found = passed.size
                } else {
                    scan.found += IpListsRepo.upsertEntries(resultListId, passed)
                }
            }
            // Saved after every batch, so a paused or killed run resumes from the last stored
            // cursor.
            if (persist) {
                IpScansRepo.saveProgress(scan.id, scan.mode, cursor, total, scan.found, scan.removed)
            }
            synchronized(lock) {
                live.tested = cursor
                live.total = total
                live.found = scan.found
                live.removed = scan.removed
            }
            hooks.progress()
            // Result listeners are told only when entries could have changed: any answer, or any
            // rescan batch, since a rescan batch may also remove.
            if (passed.isNotEmpty() || rescan) hooks.results()
            // A core-side abort ends the run as Paused, like a stop.
            if (response.aborted) return ""
            if (cursor >= total) break
            // stopAfter applies only to the initial pass and only when positive; e.g. stopAfter 10
            // ends the pass as Completed once found reaches 10, even mid-list.
            if (!rescan && scan.config.stopAfter > 0 && scan.found >= scan.config.stopAfter) break
        }
        // A stop after the last batch still ends Paused and skips the summary log.
        if (stop.get()) return ""
        removals.keptLines().forEach(::pushLog)
        pushLog(
            if (rescan) plural(R.plurals.scan_removed, scan.removed)
            else plural(R.plurals.scan_found, scan.found),
        )
        return null
    }

    /** Snapshots the base list and resets the initial pass; null when the base list is empty. */
    private fun beginInitial(): Long? {
        val entries = IpListsRepo.getEntries(scan.baseListId)
        if (entries.isEmpty()) return null
        // A set last_update marks the snapshot's pass as not yet having replaced the results.
        val snapshot = IpList(
            name = scan.name,
            relatedTestId = scan.id,
            role = IpList.Role.ScanSnapshot,
            lastUpdate = System.currentTimeMillis(),
            entries = entries,
        )
        // A failed insert also returns null, which execute reports with the empty-list message.
        if (!IpListsRepo.addIpList(snapshot)) return null
        // Both old snapshot ids are read before they are overwritten, so they can be dropped after
        // the new row is saved.
        val old = listOf(scan.snapshotListId, scan.rescanSnapshotListId)
        scan.mode = IpScan.Mode.Initial
        scan.snapshotListId = snapshot.id
        scan.seed = System.nanoTime()
        scan.cursor = 0
        scan.total = 0
        scan.rescanSnapshotListId = -1
        scan.rescanCursor = 0
        scan.rescanTotal = 0
        scan.found = 0
        scan.removed = 0
        scan.specHash = scan.config.targetSpecHash(scan.baseListId)
        scan.startedAt = System.currentTimeMillis()
        scan.status = IpScan.Status.Running
        scan.lastError = ""
        // The row is saved pointing at the new snapshot before the old snapshots are deleted.
        IpScansRepo.saveScan(scan)
        dropSnapshots(old)
        return snapshot.id
    }

    /** Snapshots the result list for a rescan pass; null when it is empty. */
    private fun beginRescan(resultListId: Long): Long? {
        val entries = IpListsRepo.getEntries(resultListId)
        if (entries.isEmpty()) return null
        val snapshot = IpList(
            name = scan.name,
            relatedTestId = scan.id,
            role = IpList.Role.ScanSnapshot,
            entries = entries,
        )
        if (!IpListsRepo.addIpList(snapshot)) return null
        // Only the previous rescan snapshot is dropped; the initial snapshot, cursor and found
        // count stay, so the initial pass can still be resumed.
        val old = scan.rescanSnapshotListId
        scan.mode = IpScan.Mode.RescanResult
        scan.rescanSnapshotListId = snapshot.id
        scan.rescanCursor = 0
        scan.rescanTotal = 0
        scan.removed = 0
        scan.status = IpScan.Status.Running
        scan.lastError = ""
        IpScansRepo.saveScan(scan)
        dropSnapshots(listOf(old))
        return snapshot.id
    }

    private fun dropSnapshots(ids: List<Long>) {
        for (id in ids) {
            // Negative ids mean no snapshot; each list is detached before it is deleted.
            if (id < 0) continue
            IpListsRepo.detachIpList(id)
            IpListsRepo.deleteIpList(id, true)
        }
    }

    /**
     * The last value is the unanswered share of sent queries in percent, -1 when nothing was sent;
     * e.g. sent 8 and answered 6 give 25, and answered above sent clamps to 0.
     */
    private fun entryOf(result: ScanProbeResult) = IpListEntry(
        result.address,
        result.port,
        result.dnsMs,
        if (result.sent <= 0) -1 else (maxOf(0, result.sent - result.answered) * 100.0 / result.sent).roundToInt(),
    )

    /**
     * Both helpers update live under the lock and signal progress after releasing it.
     */
    private fun pushLog(text: String) {
        synchronized(lock) { live.pushLog(text) }
        hooks.progress()
    }

    private fun setStage(text: String) {
        synchronized(lock) { live.stage = text }
        hooks.progress()
    }

    /**
     * count is both the plural quantity and the format argument.
     */
    private fun plural(resId: Int, count: Int) = app.resources.getQuantityString(resId, count, count)

    private fun str(resId: Int) = app.getString(resId)

    companion object {
        // BATCH caps targets per core call, and so how much progress a crash can lose since the
        // last save.
        private const val BATCH = 256
        private const val TICK_MS = 500L

        private val sessionCounter = AtomicInteger()

        // An interrupt only cuts the sleep short.
        private fun sleep(ms: Long) {
            try {
                Thread.sleep(ms)
            } catch (e: InterruptedException) {
                // the tick loop checks its stop flag
            }
        }
    }
}
