package io.nekohasekai.sagernet.bg.scan

import android.os.RemoteCallbackList
import android.os.SystemClock
import androidx.annotation.StringRes
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.IScanCallback
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.OutboundFactory
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.scan.DefaultIpLists
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import io.nekohasekai.sagernet.scan.IpScansRepo
import io.nekohasekai.sagernet.scan.ScanProfiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Drives resolver scans and warp finders. */
object ScanEngine {
    class RunInfo(val finder: Boolean, val profileId: Long, val label: String?)

    private const val PROGRESS_INTERVAL_MS = 250L

    private val lock = Any()
    private val runs = LinkedHashMap<Long, ScanRun>()
    private val infos = HashMap<Long, RunInfo>()
    private val finders = HashMap<Long, ScanLiveState>()
    private val deleting = HashSet<Long>()
    /**
     * Finder ids are always negative and count down from here, so a negative id marks a warp
     * finder and a non-negative one a resolver scan throughout. With 120000 ms since boot, the
     * first finder gets -120001 and the next -120002.
     */
    private var nextFinderId = -SystemClock.elapsedRealtime() - 1L
    private val writeLock = Any()
    @Volatile private var restoreGeneration = 0L
    private var persistDisabled = false
    /**
     * SupervisorJob keeps one failed child, such as a stop request, from cancelling the progress
     * flushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var flushJob: Job? = null
    private val pendingProgress = HashSet<Long>()
    private val callbacks = RemoteCallbackList<IScanCallback>()
    private val publishLock = Any()

    private val startLock = Any()
    @Volatile private var started = false

    /** Recover interrupted scans and sweep orphans once, before any caller observes a scan. */
    private fun ensureStarted() {
        // Double-checked. started is set only after both steps succeed, so a throw lets the next
        // caller retry.
        if (started) return
        synchronized(startLock) {
            if (started) return
            IpScansRepo.normalizeInterrupted()
            IpScansRepo.sweepOrphans()
            started = true
        }
    }

    /** Start (or resume) a resolver scan in this process. */
    fun start(resolverId: Long, mode: StartMode): StartResult {
        ensureStarted()
        // Capture the generation before the unlocked repository reads. The recheck below rejects
        // the start if a non-persisting stopAll ran in between.
        val generation = synchronized(lock) {
            if (runs.containsKey(resolverId)) return StartResult(str(R.string.scan_error_already_running))
            if (resolverId in deleting) return StartResult(str(R.string.scan_error_gone))
            restoreGeneration
        }
        val scan = IpScansRepo.getIpScan(resolverId)
        if (scan == null || scan.kind != IpScan.Kind.Resolver) return StartResult(str(R.string.scan_error_gone))
        val resolved = ScanProfiles.resolveScanBase(scan)
        val profile = resolved.profile
            ?: return StartResult(resolved.error.ifEmpty { str(R.string.scan_error_profile_unusable) })

        var startMode = mode
        // A Resume falls back to FromInitial when the initial pass cannot resume. If it can but
        // the target spec changed, the caller must choose a mode.
        if (startMode == StartMode.Resume && !rescanResumable(scan)) {
            if (!scan.canResumeInitial()) {
                startMode = StartMode.FromInitial
            } else if (scan.specHash != scan.config.targetSpecHash(scan.baseListId)) {
                return StartResult(targetsChanged = true)
            }
        }
        if (startMode == StartMode.FromInitial) {
            val list = listHeader(scan.baseListId)
                ?: return StartResult(str(R.string.scan_error_choose_list))
            if (list.entryCount <= 0) return StartResult(str(R.string.scan_error_list_empty))
        } else if (startMode == StartMode.RescanResults) {
            val snapshot = listHeader(scan.resultListId)
            // The snapshot must belong to this scan and hold entries. Otherwise a rescan has
            // nothing to test.
            if (snapshot == null || snapshot.relatedTestId != resolverId || snapshot.entryCount <= 0) {
                return StartResult(str(R.string.scan_error_result_list_empty))
            }
        }
        val run: ResolverScanRun
        synchronized(lock) {
            if (runs.containsKey(resolverId)) return StartResult(str(R.string.scan_error_already_running))
            // Recheck after the unlocked reads: another start, a delete or a stopAll may have
            // happened meanwhile, or the scan may have been removed.
            if (resolverId in deleting || restoreGeneration != generation || IpScansRepo.getIpScan(resolverId) == null) {
                return StartResult(str(R.string.scan_error_gone))
            }
            // A new run re-enables persistence after an earlier non-persisting stopAll.
            persistDisabled = false
            run = ResolverScanRun(scan, startMode, profile, hooksFor(resolverId))
            runs[resolverId] = run
            infos[resolverId] = RunInfo(false, scan.config.resolverProfileId, scan.name)
            onRunAddedLocked()
        }
        // Serialize with the other status writers and skip the write if a stopAll has
        // increased the generation meanwhile.
        synchronized(writeLock) {
            if (restoreGeneration == generation) IpScansRepo.saveStatus(resolverId, IpScan.Status.Running)
        }
        publish(resolverId)
        run.start()
        return StartResult()
    }

    private fun listHeader(id: Long): IpList? {
        // A negative id means no list is assigned.
        if (id < 0L) return null
        val list = IpListsRepo.getIpListHeader(id) ?: return null
        // The count comes from the stored entries, not from the header.
        list.entryCount = IpListsRepo.entryCount(id)
        return list
    }

    /** A rescan can resume only from a snapshot it has not finished yet. */
    private fun rescanResumable(scan: IpScan): Boolean =
        scan.mode == IpScan.Mode.RescanResult && scan.rescanSnapshotListId >= 0L &&
            scan.rescanCursor < scan.rescanTotal

    /** Ask the scan session to stop; fire-and-forget on the IO dispatcher. */
    private fun sendStop(sessionId: String) {
        scope.launch(Dispatchers.IO) {
            ScanBinding.INSTANCE.stop(sessionId)
        }
    }

    /**
     * Stop every run. With [persist], resolver scans that have not finalized are saved as
     * [IpScan.Status.Paused], unless a non-persisting stop has begun since; without it, the
     * runs stop persisting.
     */
    fun stopAll(persist: Boolean) {
        // Bump under writeLock before reading the generation, so a start() or stopAll(true) that
        // captured the older value skips its pending status write.
        if (!persist) synchronized(writeLock) { restoreGeneration++ }
        val generation = restoreGeneration
        val entries: List<Pair<Long, ScanRun>>
        val sessionIds: List<String>
        synchronized(lock) {
            if (!persist) persistDisabled = true
            val shouldPersist = persist && !persistDisabled
            entries = runs.entries.map { entry ->
                entry.key to entry.value.also {
                    if (!persist) it.disablePersist()
                    it.requestStop()
                }
            }.filter { shouldPersist && it.first >= 0L }
            // Session ids are taken from every run, warp finders included, so each backing session
            // is told to stop.
            sessionIds = runs.values.map { it.sessionId }
        }
        sessionIds.forEach(::sendStop)
        // Serialize with the other status writers and skip the write if the generation moved on.
        if (entries.isNotEmpty()) {
            synchronized(writeLock) {
                if (restoreGeneration == generation) {
                    for ((id, run) in entries) {
                        if (!run.isFinalized) {
                            IpScansRepo.saveStatus(id, IpScan.Status.Paused)
                        }
                    }
                }
            }
        }
        // Runs may still be present after a graceful stop request, so their stopping state is
        // published.
        val ids = synchronized(lock) { runs.keys.toList() }
        for (id in ids) publish(id)
    }

    /** Request a graceful stop (current batches finish, nothing new starts). */
    fun pause(id: Long) {
        val run = synchronized(lock) { runs[id] } ?: return
        // Pausing a run that is already stopping does nothing.
        if (run.isStopping) return
        run.requestStop()
        sendStop(run.sessionId)
        publish(id)
    }

    /**
     * Drop a warp finder's record so it does not linger in [finders]. A finder that is still
     * running is removed as well and asked to stop.
     */
    fun forgetWarpFinder(id: Long) {
        // Only negative ids are finders.
        if (id >= 0L) return
        val run = synchronized(lock) {
            finders.remove(id)
            infos.remove(id)
            pendingProgress.remove(id)
            // Releases the VpnWindow this run acquired. onRunFinished then finds no run and does
            // not release again.
            runs.remove(id)?.also { onRunRemovedLocked() }
        }
        if (run != null && !run.isStopping) {
            run.requestStop()
            sendStop(run.sessionId)
        }
    }

    /**
     * Start an unsaved (draft) or saved warp-finder run. [type]/[json] describe an unsaved draft;
     * when [type] is empty, the saved profile [id] is used instead.
     */
    fun startWarpFinder(id: Long, type: String, json: String, groupId: Long, nodeFilter: String = ""): Pair<Long, String> =
        startWarpFinder(
            try {
                // Any exception while loading or parsing becomes a null entity. The error then
                // comes from cloneWarpScanBase.
                if (type.isNotEmpty()) draft(id, type, json, groupId) else ProfileManager.getProfile(id)
            } catch (e: Exception) {
                Logs.w(e)
                null
            },
            nodeFilter,
        )

    /** Build an unsaved profile from a draft's type and JSON; null when it does not parse. */
    private fun draft(id: Long, type: String, json: String, groupId: Long): ProxyEntity? {
        val root = JsonInput.parseObjectOrNull(json) ?: return null
        val outbound = OutboundFactory.newByType(type)
        if (outbound.invalid || !outbound.parseFromJson(root)) return null
        // A non-positive draft id is stored as -1.
        return ProxyEntity(
            id = if (id > 0) id else -1L,
            groupId = groupId,
        ).putOutbound(outbound)
    }

    /**
     * Start a warp finder; the carrier preference is derived from the profile's outbound.
     * Returns `(finderId, error)`.
     */
    fun startWarpFinder(entity: ProxyEntity?, nodeFilter: String = ""): Pair<Long, String> {
        ensureStarted()
        val clone = ScanProfiles.cloneWarpScanBase(entity)
        // Failure returns id 0, which no finder uses.
        val profile = clone.profile
            ?: return 0L to clone.error
        // The seed list depends on whether the carrier is "masque".
        val seeds = DefaultIpLists.warpSeeds(ScanProfiles.warpCarrier(profile.outbound) == "masque")
        val run: WarpFinderRun
        val finderId: Long
        synchronized(lock) {
            finderId = nextFinderId--
            run = WarpFinderRun(finderId, profile, seeds, hooksFor(finderId))
            runs[finderId] = run
            infos[finderId] = RunInfo(true, clone.sourceId, profile.displayName())
            onRunAddedLocked()
        }
        run.setNodeFilter(NodeFilter.parse(nodeFilter))
        publish(finderId)
        run.start()
        return finderId to ""
    }

    /** Hands a running WARP finder a new node filter. */
    fun setWarpFinderNodeFilter(id: Long, nodeFilter: String) {
        val run = synchronized(lock) { runs[id] } ?: return
        run.setNodeFilter(NodeFilter.parse(nodeFilter))
    }

    /** Pause every running scan. */
    fun pauseAll() {
        val ids = synchronized(lock) { runs.keys.toList() }
        for (id in ids) pause(id)
    }

    // ---- Live state -------------------------------------------------------------------------

    private fun hooksFor(id: Long) = ScanRunHooks(
        { queueProgress(id) },
        { publishResults(id) },
        { onRunFinished(id) },
    )

    /** Is this scan running right now, as far as this process can tell. */
    fun isRunning(id: Long): Boolean = synchronized(lock) { runs.containsKey(id) }

    /** Ids of the resolver scans running in this process; warp finders never appear here. */
    fun runningScans(): List<Long> = synchronized(lock) { runs.keys.filter { it >= 0L } }

    /** Deliver one state change. Callback exceptions are isolated to the dead recipient. */
    private fun publish(foundationId: Long) {
        // Deriving and notifying under publishLock keeps callback order identical to state order.
        synchronized(publishLock) {
            // A forgotten finder publishes nothing.
            if (!tracked(foundationId)) return
            val state = stateJson(foundationId) ?: return
            broadcast { onState(foundationId, state) }
        }
        ScanNotification.changed()
    }

    fun register(callback: IScanCallback) {
        ensureStarted()
        synchronized(publishLock) {
            callbacks.register(callback)
            // Generate the snapshot under the same lock as publish(). Concurrent first status and
            // sync snapshot requesters therefore cannot broadcast an older body after a newer one.
            try {
                // A failing onSync is ignored, and the callback stays registered.
                callback.onSync(activeJson())
            } catch (_: Exception) {
            }
        }
    }

    fun unregister(callback: IScanCallback) {
        synchronized(publishLock) { callbacks.unregister(callback) }
    }

    /**
     * Notify every callback; an exception from one (a recipient in a dead process) must not abort
     * the remaining deliveries. Requires [publishLock], which every caller already holds.
     */
    private inline fun broadcast(send: IScanCallback.() -> Unit) {
        // beginBroadcast must be paired with finishBroadcast, hence the finally.
        val n = callbacks.beginBroadcast()
        try {
            for (i in 0 until n) {
                try {
                    send(callbacks.getBroadcastItem(i))
                } catch (_: Exception) {
                }
            }
        } finally {
            callbacks.finishBroadcast()
        }
    }

    /**
     * Resolver ids are always tracked because their state can fall back to the repository. A
     * finder is tracked only while it is known.
     */
    private fun tracked(foundationId: Long): Boolean =
        synchronized(lock) { foundationId >= 0L || foundationId in runs || foundationId in finders }

    /** Current state of a run or saved scan as compact JSON, or null when it is unknown. */
    fun stateJson(foundationId: Long): String? {
        ensureStarted()
        return stateObject(foundationId)?.toCompact()
    }

    private fun stateObject(foundationId: Long): JsonObject? {
        synchronized(lock) {
            val run = runs[foundationId]
            if (run != null) return toJson(foundationId, run.liveState(), infos[foundationId], IpScan.Status.Running)
            // An unknown finder yields null without a repository lookup, since negative ids are
            // never stored there.
            if (foundationId < 0L) {
                val f = finders[foundationId] ?: return null
                return toJson(foundationId, f, infos[foundationId], finderStatus(f))
            }
        }
        val scan = IpScansRepo.getIpScan(foundationId) ?: return null
        return toJson(
            foundationId,
            ScanLiveState(
                tested = scan.activeCursor, total = scan.activeTotal,
                found = scan.found, removed = scan.removed, error = scan.lastError,
                resultListId = scan.resultListId,
            ),
            RunInfo(false, scan.config.resolverProfileId, scan.name),
            scan.status,
        )
    }

    /** Every resolver and warp-finder state in one JSON dump, for cross-process sync. */
    fun activeJson(): String {
        ensureStarted()
        val ids = synchronized(lock) {
            (runs.keys + finders.keys.filterNot { it in runs }).toList()
        }
        val array = JsonArray()
        for (id in ids) array.add(stateObject(id) ?: continue)
        return array.toCompact()
    }

    /** Delete a resolver scan; returns an error message while it is still running, else `""`. */
    fun deleteScan(id: Long, keepResults: Boolean): String {
        if (id < 0L) return ""
        ensureStarted()
        synchronized(lock) {
            if (runs.containsKey(id)) return str(R.string.scan_error_pause_first)
            // A concurrent delete of the same id returns without deleting twice.
            if (!deleting.add(id)) return ""
        }
        try {
            IpScansRepo.deleteScan(id, keepResults)
        } finally {
            // Always cleared, even when the delete throws, so a later start or delete is not
            // blocked.
            synchronized(lock) { deleting.remove(id) }
        }
        return ""
    }

    fun ensureResultList(id: Long): Long {
        ensureStarted()
        // A running scan reports the result list from its live state rather than from the
        // repository.
        synchronized(lock) { runs[id]?.let { return it.liveState().resultListId } }
        return IpScansRepo.ensureResultList(id)
    }

    /**
     * Running is checked first, so a running finder with an error still reports Running.
     */
    private fun finderStatus(state: ScanLiveState) = when {
        state.running -> IpScan.Status.Running
        state.error.isNotEmpty() -> IpScan.Status.Failed
        else -> IpScan.Status.Completed
    }

    private fun toJson(id: Long, state: ScanLiveState, info: RunInfo?, status: IpScan.Status): JsonObject =
        jsonObjectOf(
            "id" to id,
            "kind" to if (id < 0L) "warp" else "resolver",
            "scanId" to if (id < 0L) -1L else id,
            "profileId" to (info?.profileId ?: -1L),
            "label" to (info?.label ?: ""),
            "running" to state.running,
            "stopping" to state.stopping,
            "status" to status.code,
            "stage" to state.stage,
            "tested" to state.tested,
            "total" to state.total,
            "found" to state.found,
            "removed" to state.removed,
            "log" to JsonArray().apply { state.log.forEach { add(it) } },
            "error" to state.error,
            "warpJunk" to state.warpJunk,
            "warpHttp2" to state.warpHttp2,
            "hits" to JsonArray().apply {
                state.hits.forEach { add(jsonObjectOf("cidr" to it.entry.cidr, "port" to it.entry.port,
                    "latencyMs" to it.entry.latencyMs, "lossPct" to it.entry.lossPct, "node" to it.node)) }
            },
            "probed" to state.probed,
            "probePassed" to state.probePassed,
            "urlTested" to state.urlTested,
            "urlPassed" to state.urlPassed,
            "resultListId" to state.resultListId,
        )

    private fun notificationItems(): List<ScanNotificationItem> = synchronized(lock) { notificationItemsLocked() }

    private fun notificationItemsLocked(): List<ScanNotificationItem> =
        runs.map { (id, run) -> ScanNotificationItem(id < 0L, infos[id]?.label ?: "", run.liveState()) }

    private fun onRunAddedLocked() {
        VpnWindow.INSTANCE.acquire()
        // A size of 1 means this is the first run, so the notification is started. Later runs only
        // refresh it.
        if (runs.size == 1) {
            ScanNotification.start(scope, notificationItemsLocked(), ::notificationItems)
        } else {
            ScanNotification.changed()
        }
    }

    /**
     * Drop the run's queued progress and remove it while holding publishLock, so a newly
     * registering client cannot miss the terminal state.
     */
    private fun onRunFinished(id: Long) {
        synchronized(publishLock) {
            var terminal: ScanLiveState
            val info: RunInfo?
            synchronized(lock) {
                pendingProgress.remove(id)
                // Null when forgetWarpFinder already removed the run. Returning here avoids a
                // second VpnWindow release and a stale terminal broadcast.
                val run = runs.remove(id) ?: return
                info = infos[id]
                // A finder keeps its info so its stored terminal state still has a label. A
                // resolver scan's name comes from the repository instead.
                if (id >= 0L) infos.remove(id)
                // The terminal state is marked neither running nor stopping before it is stored
                // and broadcast.
                terminal = run.liveState().also {
                    it.running = false
                    it.stopping = false
                }
                if (id < 0L) finders[id] = terminal
                onRunRemovedLocked()
            }
            // A resolver scan reports its persisted status, or Idle once the scan no longer
            // exists.
            val status = if (id < 0L) finderStatus(terminal) else (IpScansRepo.getIpScan(id)?.status ?: IpScan.Status.Idle)
            val json = toJson(id, terminal, info, status).toCompact()
            broadcast { onState(id, json) }
        }
    }

    private fun onRunRemovedLocked() {
        VpnWindow.INSTANCE.release()
        if (runs.isEmpty()) ScanNotification.finish()
        else ScanNotification.changed()
    }

    private fun publishResults(id: Long) {
        synchronized(publishLock) {
            if (!tracked(id)) return
            // A warp finder's hits live in its state, so send that before waking Results.
            if (id < 0L) stateJson(id)?.let { json -> broadcast { onState(id, json) } }
            broadcast { onResults(id) }
        }
    }

    private fun queueProgress(id: Long) {
        synchronized(lock) {
            // Resolver scans are always tracked; a warp finder only while it is known.
            if (id < 0L && id !in runs && id !in finders) return
            pendingProgress += id
            // One flush job serves all ids. Any number of progress calls within 250 ms produce a
            // single publish per id.
            if (flushJob != null) return
            flushJob = scope.launch {
                delay(PROGRESS_INTERVAL_MS)
                val batch = synchronized(lock) {
                    // Cleared under the lock before publishing, so progress arriving during the
                    // publish schedules a fresh flush instead of being lost.
                    flushJob = null
                    pendingProgress.toList().also { pendingProgress.clear() }
                }
                for (queued in batch) publish(queued)
            }
        }
    }

    private fun str(@StringRes resource: Int): String = app.getString(resource)
}
