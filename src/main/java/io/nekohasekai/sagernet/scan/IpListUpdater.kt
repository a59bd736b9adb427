package io.nekohasekai.sagernet.scan

import android.content.Context
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkerService
import com.google.common.util.concurrent.ListenableFuture
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.HttpGetOptions
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.httpGet
import kotlinx.coroutines.flow.first
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.collections.ArrayDeque

/**
 * Refresh scheduling for [IpList]. A remote list is fetched from its source and its entries
 * replaced. Lists marked for auto-update refresh on their interval; any refreshable list can
 * also be refreshed on request ([refresh]).
 */
object IpListUpdater {

    /** Upper bound on the size of a fetched list. */
    private const val MAX_BYTES = 64L * 1024 * 1024

    interface Listener {
        fun onListUpdated(id: Long, error: String)
    }

    /**
     * The outcome of fetching a list: parsed entries with the rejected-line count and samples,
     * or an error.
     */
    class ImportOutcome(
        @JvmField val error: String = "",
        @JvmField val entries: List<IpListEntry> = emptyList(),
        @JvmField val rejected: Int = 0,
        @JvmField val samples: List<String> = emptyList(),
    )

    /** Shortest refresh interval; shorter intervals are raised to it. */
    const val MIN_INTERVAL_MINUTES = 30

    private val listeners = CopyOnWriteArraySet<Listener>()

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Remote lists owned by the user. */
    private val IpList.refreshable: Boolean
        get() = isRemote() && role == IpList.Role.User

    /** Refreshable lists marked for auto-update. */
    private fun autoLists(): List<IpList> =
        IpListsRepo.getAllIpLists().filter { it.autoUpdate && it.refreshable }

    // Resumes with the future's result or failure; the listener runs on the completing thread.
    private suspend fun <T> ListenableFuture<T>.await(): T =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            addListener({
                // The listener runs only after the future completes, so get() returns at once or
                // throws the failure.
                cont.resumeWith(runCatching { get() })
            }) { it.run() }
        }

    /** Refresh every list due within half of [period] from now. Returns the number started. */
    private fun checkAutoUpdate(period: Long): Int {
        val now = nowSeconds()
        var started = 0
        // With a 3600 s period and now = 10000 the threshold is 11800, so a list due at 11500
        // refreshes on this run instead of waiting until the next one, roughly an hour later.
        val threshold = period / 2 + now
        for (ipList in autoLists()) {
            if (due(ipList) > threshold) continue
            // Recorded before the refresh so that due() counts from this attempt. A list whose
            // fetch fails then waits a full interval before it is tried again, instead of being
            // tried on every run.
            attempts[ipList.id] = now
            refresh(ipList.id)
            started++
        }
        return started
    }

    /** When [ipList]'s next refresh falls due, in unix epoch seconds, counted from the later of
     *  its last success and its last attempt; 0 means refresh now. */
    private fun due(ipList: IpList): Long {
        val last = maxOf(ipList.lastUpdate, attempts[ipList.id] ?: 0L)
        // A list that has never succeeded or been attempted is due at once.
        if (last <= 0L) return 0L
        return last + interval(ipList)
    }

    /**
     * updateInterval is in minutes and is raised to at least 30. For example, 10 gives 1800 s and
     * 90 gives 5400 s.
     */
    private fun interval(ipList: IpList) = maxOf(MIN_INTERVAL_MINUTES, ipList.updateInterval) * 60L

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    private val lock = Any()
    private val queue = ArrayDeque<Long>()
    private val finishers = HashMap<Long, MutableList<(String) -> Unit>>()
    private val active = HashSet<Long>()
    private var running = false
    private val idle = kotlinx.coroutines.flow.MutableStateFlow(true)

    /** Last scheduled refresh attempt per list id, unix epoch seconds. */
    private val attempts = ConcurrentHashMap<Long, Long>()

    /** Suspends until no list is being fetched. */
    suspend fun awaitIdle() {
        idle.first { it }
    }

    @JvmStatic
    fun isRefreshing(id: Long): Boolean = synchronized(lock) { id in active }

    /** Refresh one list on the background queue; [listener] is invoked with the error (empty on
     *  success) once it is done. Requests run one at a time. A list already queued collapses
     *  requests: its queue slot runs one refresh, served to every waiting listener. */
    @JvmStatic
    @JvmOverloads
    fun refresh(id: Long, listener: ((String) -> Unit)? = null) {
        synchronized(lock) {
            // The listener is registered before the duplicate check, so a request for an id that
            // is already queued or being fetched still gets the result of that pending run.
            listener?.let { finishers.getOrPut(id) { mutableListOf() }.add(it) }
            if (!active.add(id)) return
            queue.addLast(id)
            // Only one drain loop runs at a time. refresh() and drain() set and clear this flag
            // under the same lock, so an id added to the queue is always picked up.
            if (running) return
            running = true
            idle.value = false
        }
        io.nekohasekai.sagernet.ktx.runOnIoDispatcher { drain() }
    }

    private fun drain() {
        while (true) {
            val id: Long
            synchronized(lock) {
                // The empty check and the reset of running happen together under the lock. A
                // refresh() call that comes after this sees running as false and starts a new
                // drain.
                if (queue.isEmpty()) {
                    running = false
                    idle.value = true
                    return
                }
                id = queue.removeFirst()
            }
            val error = try {
                refreshOne(id)
            } catch (e: Exception) {
                getReadableMessage(e).also {
                    Logs.w(str(R.string.iplist_error_update_failed_reason, it), e)
                }
            }
            // The id leaves active before any callbacks run, so a callback that calls refresh(id)
            // queues a fresh run instead of joining the finished one.
            val waiting = synchronized(lock) {
                active.remove(id)
                finishers.remove(id)
            }
            for (it in listeners) runCatching { it.onListUpdated(id, error) }
            // The callbacks run outside the lock. A throwing callback does not stop the others or
            // the queue.
            waiting?.forEach { runCatching { it(error) } }
        }
    }

    /** Refresh every refreshable list, or only the scheduled ones. */
    @JvmStatic
    fun refreshAll(scheduledOnly: Boolean) {
        for (ipList in IpListsRepo.getAllIpLists()) {
            if (!ipList.refreshable) continue
            if (scheduledOnly && !ipList.autoUpdate) continue
            refresh(ipList.id)
        }
    }

    private fun refreshOne(id: Long): String {
        val header = IpListsRepo.getIpListHeader(id)
            ?: return str(R.string.iplist_error_gone)
        if (!header.refreshable) return str(R.string.iplist_error_not_remote)

        val name = header.name
        val kind = header.sourceKind
        val source = header.source
        Logs.i(">>>>>>>> ${str(R.string.iplist_log_updating, name)}")

        val outcome = fetchEntries(kind, source)

        // Re-read before saving: the list may have been removed or edited during the fetch.
        val current = IpListsRepo.getIpListHeader(id)
            ?: return str(R.string.iplist_error_gone)
        if (current.sourceKind != kind || current.source != source) {
            Logs.w("<<<<<<<< ${str(R.string.iplist_log_failed, name, str(R.string.iplist_log_source_changed))}")
            return str(R.string.iplist_error_source_changed)
        }
        // The list may have stopped being refreshable while it was fetched.
        if (!current.refreshable) {
            return str(R.string.iplist_error_gone)
        }
        var error = outcome.error
        if (error.isEmpty() && !IpListsRepo.replaceEntries(id, outcome.entries)) {
            error = str(R.string.iplist_error_not_saved)
        }
        if (error.isNotEmpty()) {
            // A failure keeps the previous lastUpdate, so the list is still scheduled from its
            // last success. Only a success stamps the current time.
            IpListsRepo.saveUpdateResult(id, current.lastUpdate, error)
            Logs.w("<<<<<<<< ${str(R.string.iplist_log_failed, current.name, error)}")
            return error
        }
        IpListsRepo.saveUpdateResult(id, nowSeconds(), "")
        Logs.i("<<<<<<<< ${app.resources.getQuantityString(R.plurals.iplist_log_updated, outcome.entries.size, current.name, outcome.entries.size)}")
        return ""
    }

    /**
     * Fetch and parse [source] without saving anything.
     */
    @JvmStatic
    fun fetchEntries(kind: IpList.SourceKind, source: String): ImportOutcome {
        val raw = source.trim()
        if (kind == IpList.SourceKind.Manual || raw.isEmpty())
            return ImportOutcome(str(R.string.iplist_error_no_source))
        val parsed = io.nekohasekai.sagernet.route.UrlText.parse(raw)
        if (parsed == null || parsed.host.isEmpty() ||
            parsed.scheme != "http" && parsed.scheme != "https"
        ) return ImportOutcome(str(R.string.iplist_error_not_http))

        val link = io.nekohasekai.sagernet.route.RuleSets.mirrorLink(
            raw,
            io.nekohasekai.sagernet.database.DataStore.rulesetMirror,
        )
        val response = httpGet(link, HttpGetOptions(maxBytes = MAX_BYTES))
        if (response.error.isNotEmpty()) return ImportOutcome(error = response.error)

        return parseImportBytes(response.data)
    }

    /** Turn fetched bytes into an import outcome: reject HTML error pages, then parse. */
    @JvmStatic
    fun parseImportBytes(bytes: ByteArray): ImportOutcome {
        // An HTML body is taken for an error page; don't import it.
        if (isWebPage(bytes)) return ImportOutcome(error = str(R.string.iplist_error_web_page))

        val parsed = io.nekohasekai.sagernet.scan.IpListParse.parseIpListText(bytes)
        // A body with no usable address counts as an error, even though the parsed counts are
        // still returned.
        val error = if (parsed.entries.isEmpty()) str(R.string.iplist_error_no_addresses) else ""
        return ImportOutcome(error, parsed.entries, parsed.rejected, parsed.samples)
    }

    /** Space, tab, line feed, vertical tab, form feed or carriage return. */
    private fun isAsciiSpace(b: Byte): Boolean = b.toInt() == 32 || b.toInt() in 9 until 14

    /** A UTF-8 BOM or whitespace ahead of the markup must not let an error page through. */
    private fun isWebPage(bytes: ByteArray): Boolean {
        var off = 0
        // The UTF-8 BOM bytes are skipped so that the markup check starts at the first real
        // character.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) off = 3
        // Only the first 4096 bytes are checked. A body made only of whitespace leaves an empty
        // head and is not treated as a page.
        var end = bytes.size.coerceAtMost(4096)
        while (off < end && isAsciiSpace(bytes[off])) off++
        while (end > off && isAsciiSpace(bytes[end - 1])) end--
        val head = String(bytes, off, end - off, Charsets.ISO_8859_1).lowercase()
        return head.startsWith("<!doctype html") || head.startsWith("<html")
    }

    // region scheduling

    private const val WORK_NAME = "IpListUpdater"
    private const val KEY_PERIOD = "period"

    class Plan(val period: Long, val initialDelay: Long)

    /**
     * The work period is the gcd of the auto lists' intervals, at least [MIN_INTERVAL_MINUTES];
     * the first run waits until the earliest list is due. Null when no list refreshes automatically.
     */
    private fun plan(now: Long): Plan? {
        var period = 0L
        var nextDue = Long.MAX_VALUE
        for (ipList in autoLists()) {
            // gcd(0, x) is x, so the first list seeds the period. Intervals of 3600 s and 5400 s
            // give 1800 s, and every list's interval is a whole multiple of it.
            period = gcd(period, interval(ipList))
            nextDue = minOf(nextDue, due(ipList))
        }
        /**
         * Intervals are at least 1800 s, so a zero period only means no list refreshes
         * automatically.
         */
        if (period <= 0L) return null

        val periodSeconds = maxOf(period, MIN_INTERVAL_MINUTES * 60L)
        return Plan(
            periodSeconds,
            (nextDue - now).coerceIn(0L, periodSeconds),
        )
    }

    private fun gcd(a: Long, b: Long): Long = if (b == 0L) a else gcd(b, a % b)

    /**
     * Periodic worker: refreshes the lists that are due, then reschedules if the plan changed.
     */
    class UpdateTask(context: Context, params: WorkerParameters) :
        androidx.work.multiprocess.RemoteCoroutineWorker(context, params) {

        override suspend fun doRemoteWork(): androidx.work.ListenableWorker.Result {
            // The period is stored as a Long. Work enqueued without it reads 0 and falls back to
            // the minimum interval.
            val period = inputData.keyValueMap[KEY_PERIOD].let {
                if (it is Long) it else 0L
            }

            // Waits for the started refreshes so that plan() sees their new timestamps.
            if (checkAutoUpdate(period.takeIf { it > 0L } ?: (MIN_INTERVAL_MINUTES * 60L)) > 0) awaitIdle()

            // Reschedule to match the lists as they are now.
            val next = plan(nowSeconds())
            // If the computed period no longer matches the one this work was built with, the work
            // is re-enqueued. UPDATE replaces the existing unique work.
            if (next == null || next.period != period) schedule()

            return androidx.work.ListenableWorker.Result.success()
        }
    }

    /** Enqueue or cancel the periodic work to match the current lists. */
    @JvmStatic
    fun schedule() {
        io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher {
            runCatching {
                val manager = androidx.work.multiprocess.RemoteWorkManager.getInstance(app)

                val next = plan(nowSeconds())
                if (next == null) {
                    manager.cancelUniqueWork(WORK_NAME).await()
                    return@runCatching
                }

                val request = androidx.work.PeriodicWorkRequest.Builder(
                    UpdateTask::class.java,
                    next.period,
                    java.util.concurrent.TimeUnit.SECONDS,
                )
                    .setConstraints(
                        androidx.work.Constraints(
                            requiredNetworkType = androidx.work.NetworkType.UNMETERED,
                        ),
                    )
                    .setInitialDelay(next.initialDelay, java.util.concurrent.TimeUnit.SECONDS)
                    .setInputData(
                        androidx.work.Data.Builder().putAll(
                            mapOf(
                                androidx.work.multiprocess.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME to app.packageName,
                                androidx.work.multiprocess.RemoteListenableWorker.ARGUMENT_CLASS_NAME to RemoteWorkerService::class.java.name,
                                KEY_PERIOD to next.period,
                            ),
                        ).build(),
                    )
                    .build()
                manager.enqueueUniquePeriodicWork(
                    WORK_NAME,
                    androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                    request,
                ).await()
            }.onFailure {
                Logs.w("IpListUpdater: scheduling failed", it)
            }
        }
    }

    // endregion

    private fun str(id: Int, vararg args: Any?): String =
        if (args.isEmpty()) app.getString(id) else app.getString(id, *args)
}
