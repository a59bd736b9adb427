/*
 * Mirrors the core service's scan and WARP finder runs into a process-wide state map and forwards
 * commands to the service over binder calls. A listener coroutine stays bound to the service only
 * while something collects runs or results, and stops five seconds after the last collector
 * leaves. The service pushes a JSON array of run states through a callback; each array is parsed,
 * merged with the current map and published. Command methods either suspend on the IO dispatcher
 * and return a parsed reply, or launch fire-and-forget calls whose failures are only logged.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.bg.scan.StartMode
import io.nekohasekai.sagernet.bg.scan.WarpHit
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpScan
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App-wide client for the core service's scanner: mirrors the state of every run
 * and forwards scan and WARP finder commands to the service.
 */
object ScanClient {

    class StartResult(@JvmField val error: String, @JvmField val targetsChanged: Boolean = false) {
        /**
         * True only with an empty error and unchanged targets, so a reply with no error but
         * targetsChanged set still counts as not ok.
         */
        val ok: Boolean get() = error.isEmpty() && !targetsChanged
    }

    /** Result of starting a WARP finder; finder runs use negative ids. */
    class FinderStart(@JvmField val id: Long, @JvmField val error: String) {
        /**
         * Requires a negative id as well as no error, so the unreachable fallback with id 0 is
         * never ok.
         */
        val ok: Boolean get() = id < 0L && error.isEmpty()
    }

    /** Snapshot of one run, keyed by [id]; [finder] tells WARP finder runs from profile scans. */
    data class RunState(
        val id: Long,
        val finder: Boolean,
        val scanId: Long,
        val profileId: Long,
        val label: String,
        val running: Boolean, val stopping: Boolean,
        val status: IpScan.Status, val stage: String,
        val tested: Long, val total: Long,
        val found: Int, val removed: Int,
        val log: List<String>,
        val error: String,
        val warpJunk: Boolean, val warpHttp2: Boolean,
        val hits: List<WarpHit>,
        val probed: Long, val probePassed: Long,
        val urlTested: Long, val urlPassed: Long,
        val resultListId: Long,
        // not sent by the service; carried over locally by merge()
        val resultsVersion: Long = 0,
    ) {
        /** A run that is already stopping can no longer be paused. */
        val canPause: Boolean get() = running && !stopping
    }

    /**
     * The SupervisorJob keeps one failed call or listener from cancelling the other coroutines in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mutableRuns = MutableStateFlow<Map<Long, RunState>>(emptyMap())

    /**
     * With spare buffer and DROP_OLDEST, emitters never suspend; past 64 pending items a slow
     * collector loses the oldest ones. Its collectors also count toward keeping the listener
     * bound.
     */
    internal val mutableResults = MutableSharedFlow<Any>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val results: SharedFlow<Any> get() = mutableResults

    /**
     * Collecting this flow is what binds the service listener; the map holds both running and
     * finished runs.
     */
    val runs: StateFlow<Map<Long, RunState>> get() = mutableRuns

    /** Marks a run as ended after the service went away. */
    private fun ended(state1: RunState): RunState = state1.copy(
        running = false,
        stopping = false,
        status = if (state1.finder) IpScan.Status.Failed else IpScan.Status.Paused,
        error = state1.error.ifEmpty { app.getString(R.string.scan_error_service_died) },
    )

    /** The service listener; non-null while it runs. */
    private var listener: Job? = null
    /**
     * Pending delayed job that will cancel the listener; null when no stop is scheduled.
     */
    private var stopper: Job? = null

    /** How long the listener stays alive after the last subscriber is gone. */
    private const val STOP_DELAY_MS = 5_000L

    /** Guards [stopper] and [listener]. */
    private val listenerLock = Any()

    /** Finder ids forgotten locally, so service updates do not bring them back. */
    internal val forgotten = ConcurrentHashMap.newKeySet<Long>()

    /** Pending finder node filters, sent to the service under [nodeFilterMutex]. */
    private val nodeFilters = ConcurrentHashMap<Long, String>()
    /**
     * Serializes filter sends, so a finder's updates reach the service one at a time and only the
     * newest pending one is sent.
     */
    private val nodeFilterMutex = Mutex()

    init {
        // Start or stop the service listener as subscribers of the flows come and go.
        scope.launch {
            // Sums both subscriber counts, e.g. one runs collector plus zero results collectors
            // gives 1 and keeps the listener alive.
            combine(
                mutableRuns.subscriptionCount,
                mutableResults.subscriptionCount,
            ) { runs, results -> runs + results }.collect { count -> subscribersChanged(count) }
        }
    }

    private fun subscriberCount(): Int =
        mutableRuns.subscriptionCount.value + mutableResults.subscriptionCount.value

    internal fun subscribersChanged(count: Int) {
        synchronized(listenerLock) {
            if (count <= 0) {
                if (listener != null && stopper == null) {
                    // Started lazily and only after being stored in stopper, so the job always
                    // runs with its own reference recorded.
                    val job = scope.launch(start = CoroutineStart.LAZY) {
                        delay(STOP_DELAY_MS)
                        synchronized(listenerLock) {
                            // Rechecks the count after the delay because collectors may have
                            // returned in the meantime; only a still-empty count cancels the
                            // listener.
                            if (subscriberCount() <= 0) {
                                listener?.cancel()
                                listener = null
                            }
                            stopper = null
                        }
                    }
                    stopper = job
                    job.start()
                }
                return
            }
            // A returning collector cancels any pending stop, so a gap shorter than STOP_DELAY_MS
            // keeps the same binding.
            stopper?.cancel()
            stopper = null
            if (listener == null) {
                // At most one listener exists at a time; listen only ends through cancellation.
                listener = scope.launch { listen() }
            }
        }
    }

    /** Stays bound to the service and receives scan updates until cancelled. */
    internal suspend fun listen(): Nothing {
        // Cleared on cancellation so callbacks that arrive late cannot write into the map or
        // register again.
        val alive = AtomicBoolean(true)
        val callback = ScanCallback(alive)
        val bound = AtomicReference<ICoreService?>()
        // Connect and disconnect handlers are passed here; the returned function unbinds and is
        // called once in finally.
        val unbind = CoreServiceClient.bindPersistent({ service ->
            bound.set(service)
            scope.launch {
                if (!alive.get()) return@launch
                // Registration runs on the IO scope; a failure is only logged, leaving the
                // mirror without updates until the next connect.
                bindScanCallback(alive, service, callback)
            }
        }, {
            bound.set(null)
            // The service is gone, so none of its runs is running anymore.
            if (alive.get()) {
                // Running entries become ended: finders get Failed, profile scans Paused, both
                // with a service-died error when none was set.
                mutableRuns.update { runs ->
                    runs.mapValues { (_, run) -> if (run.running) ended(run) else run }
                }
            }
        })
        try {
            awaitCancellation()
        } finally {
            alive.set(false)
            // getAndSet ensures the callback is unregistered at most once, and only if a service
            // is still bound.
            bound.getAndSet(null)?.let { service ->
                try {
                    service.unregisterScanCallback(callback)
                } catch (ignored: Throwable) {
                }
            }
            unbind()
        }
    }

    internal fun parse(o: JsonObject?): RunState? {
        // Entries without a numeric id yield null and are dropped by parseArray.
        if (o == null || !o.isNumber("id")) return null
        return RunState(
            id = o.integer("id"),
            finder = o.string("kind") == "warp",
            scanId = o.integer("scanId"),
            profileId = o.integer("profileId"),
            label = o.string("label"),
            running = o.bool("running"),
            stopping = o.bool("stopping"),
            status = IpScan.Status.of(o.int_("status")),
            stage = o.string("stage"),
            tested = o.integer("tested"),
            total = o.integer("total"),
            found = o.int_("found"),
            removed = o.int_("removed"),
            log = o.array("log").strings(),
            error = o.string("error"),
            warpJunk = o.bool("warpJunk"),
            warpHttp2 = o.bool("warpHttp2"),
            hits = o.array("hits").mapNotNull {
                val h = it as? JsonObject ?: return@mapNotNull null
                // a missing lossPct means unknown (-1)
                val loss = if (h.isNumber("lossPct")) h.int_("lossPct") else -1
                WarpHit(IpListEntry(h.string("cidr"), h.int_("port"), h.int_("latencyMs"), loss), h.string("node"))
            },
            probed = o.integer("probed"),
            probePassed = o.integer("probePassed"),
            urlTested = o.integer("urlTested"),
            urlPassed = o.integer("urlPassed"),
            resultListId = o.integer("resultListId"),
        )
    }

    internal fun parseArray(s: String): List<RunState> =
        (JsonInput.parseValue(s) as? JsonArray)?.mapNotNull { parse(it as? JsonObject) }.orEmpty()

    /** Merges fresh service states into the current ones; runs the service no longer
     *  reports are kept if finished, ended if they were finders, dropped otherwise. */
    internal fun sync(current: Map<Long, RunState>, fresh: List<RunState>): Map<Long, RunState> {
        // Insertion order puts runs in the service's order first, then leftover local runs.
        val map = LinkedHashMap<Long, RunState>()
        for (f in fresh) {
            map[f.id] = merge(current[f.id], f)
        }
        // Example: current holds finished scan 5, running finder -3 and running scan 7, fresh is
        // empty; 5 is kept, -3 is ended as Failed, 7 is dropped.
        for ((id, run) in current) {
            if (id in map) continue
            if (!run.running) {
                map[id] = run
            } else if (run.finder) {
                map[id] = ended(run)
            }
        }
        return map
    }

    /** Keeps the previous log when a finished run comes back without one. */
    internal fun merge(old: RunState?, cur: RunState): RunState {
        if (old == null) return cur
        // resultsVersion is carried over because the service never sends it.
        return cur.copy(
            log = if (cur.running || cur.log.isNotEmpty()) cur.log else old.log,
            resultsVersion = old.resultsVersion,
        )
    }

    /**
     * Emits null while the id is absent and, through data class equality, only when that run's
     * snapshot actually changes.
     */
    fun observe(id: Long): Flow<RunState?> =
        runs.map { it[id] }.distinctUntilChanged()

    fun isRunning(id: Long): Boolean {
        // Reads the local mirror only, so it is false while no listener has delivered this run.
        val current = runs.value[id]
        return current != null && current.running
    }

    /**
     * Queries the service directly rather than the mirror; any failure or a reply without a
     * numeric id gives null.
     */
    suspend fun state(id: Long): RunState? = withContext(Dispatchers.IO) {
        try {
            parse(JsonInput.parseObjectOrNull(CoreServiceClient.call { b -> b.scanState(id) } ?: ""))
        } catch (e: Exception) {
            Logs.w(e)
            null
        }
    }

    suspend fun activeRuns(): List<RunState> = withContext(Dispatchers.IO) {
        try {
            parseArray(CoreServiceClient.call { b -> b.activeScans() } ?: "")
        } catch (e: Exception) {
            Logs.w(e)
            emptyList()
        }
    }

    /**
     * Fire-and-forget: returns before the service acts, and errors are only logged.
     */
    fun pause(id: Long) = launchCall { b -> b.pauseScan(id) }

    fun stop(id: Long) {
        // Stopping uses the same service call as pausing.
        pause(id)
    }

    fun forgetWarpFinder(id: Long) {
        // Only finder runs, which have negative ids, can be forgotten.
        if (id >= 0) return
        // Added to forgotten before the local removal so a callback arriving in between is already
        // filtered.
        forgotten.add(id)
        nodeFilters.remove(id)
        mutableRuns.update { it - id }
        launchCall { b -> b.forgetWarpFinder(id) }
    }

    fun setWarpFinderNodeFilter(id: Long, name: String) {
        if (id >= 0) return
        // Last write wins: if "a" then "b" are set before the first coroutine runs, it sends "b"
        // and the second finds nothing pending.
        nodeFilters[id] = name
        scope.launch {
            nodeFilterMutex.withLock {
                val latest = nodeFilters.remove(id) ?: return@withLock
                runCatching {
                    CoreServiceClient.call { b -> b.setWarpFinderNodeFilter(id, latest) }
                }.exceptionOrNull()?.let { Logs.w(it) }
            }
        }
    }

    suspend fun start(profile: Long, mode: StartMode): StartResult = withContext(Dispatchers.IO) {
        try {
            // Any exception from the call or parsing falls through to the unreachable error.
            val r = JsonInput.parseObject(CoreServiceClient.call { b -> b.startScan(profile, mode.code) } ?: "")
            StartResult(r.string("error"), r.bool("targetsChanged"))
        } catch (e: Exception) {
            Logs.w(e)
            StartResult(app.getString(R.string.scan_error_unreachable))
        }
    }

    suspend fun ensureResultList(scanId: Long): Long = withContext(Dispatchers.IO) {
        try {
            // Returns -1 when the call fails.
            CoreServiceClient.call { b -> b.ensureScanResultList(scanId) } ?: -1L
        } catch (e: Exception) {
            Logs.w(e)
            -1L
        }
    }

    suspend fun stopAll(wait: Boolean) {
        withContext(Dispatchers.IO) {
            try {
                // wait is passed straight to the service; failures are only logged.
                CoreServiceClient.call { b -> b.stopAllScans(wait) }
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
    }

    suspend fun deleteScan(id: Long, deleteResults: Boolean) {
        withContext(Dispatchers.IO) {
            try {
                CoreServiceClient.call { b -> b.deleteScan(id, deleteResults) }
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
    }

    /** Writes [hit] as the stored profile's WARP endpoint; returns "" or a user-facing error. */
    suspend fun applyWarpEndpoint(
        profileId: Long,
        hit: IpListEntry,
        junk: Boolean,
        http2: Boolean,
    ): String = withContext(Dispatchers.IO) { scanClientApplyWarpEndpoint(profileId, hit, junk, http2) }

    suspend fun startWarpFinder(entity: ProxyEntity, tag: String): FinderStart {
        val type = entity.type
        // The outbound is exported as compact JSON and sent with its type and group so the service
        // can start from this entity.
        val json = entity.outbound.exportToJson().toCompact()
        return finder { b -> b.startWarpFinder(entity.id, type, json, entity.groupId, tag) }
    }

    suspend fun startWarpFinder(id: Long, tag: String): FinderStart =
        finder { b -> b.startWarpFinder(id, "", "", 0L, tag) }

    private suspend fun finder(call: (ICoreService) -> String?): FinderStart = withContext(Dispatchers.IO) {
        try {
            val reply = JsonInput.parseObject(CoreServiceClient.call(call) ?: "")
            FinderStart(reply.integer("id"), reply.string("error"))
        } catch (e: Exception) {
            Logs.w(e)
            // Uses id 0 so the result is never ok.
            FinderStart(0L, app.getString(R.string.scan_error_unreachable))
        }
    }

    /**
     * Runs the call on the IO scope without awaiting it; exceptions are logged, not returned.
     */
    private fun launchCall(action: (ICoreService) -> Unit) {
        scope.launch {
            try {
                CoreServiceClient.call(action)
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
    }
}
