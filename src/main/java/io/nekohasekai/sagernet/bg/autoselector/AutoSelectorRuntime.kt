package io.nekohasekai.sagernet.bg.autoselector

import android.widget.Toast
import androidx.annotation.StringRes
import io.dravotia.mobile.AutoSelectorStatus as CoreStatus
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.group.SubscriptionQueue
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.outbound.config.AutoSelectorBuild
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * The auto selector while the service runs one: the [run] (the core's group and the monitor that
 * samples it), the measurement that ranks a selector's members before a start or a rebuild, and the
 * status sent to the UI ([publish], broadcast from [updates] by [AutoSelectorUpdateLoop]).
 */
object AutoSelectorRuntime {

    /** Guards the fields below. */
    val lock = Any()

    /** The latest measurement whose start still waits for its ranking; a restart is claimed only when none does. */
    var pending: Any? = null

    /** The profile just ranked for a restart, so the restarted runner does not measure it again. */
    var rankedFor: Long? = null

    /** The measurement shown while it runs. */
    var measuring: Measuring? = null

    /** The proxy the service launched last: only its run is adopted. */
    var startedProxy: ProxyInstance? = null

    /** The selector the core runs now. */
    var run: Run? = null

    /** The running ranking (one at a time) and its job. */
    private var sweep: Any? = null
    private var sweepJob: Job? = null

    /** The statuses to broadcast, each with the binder of the service it is for. */
    val updates = Channel<Pair<BaseService.Binder, String>>(Channel.UNLIMITED)

    class Measuring(val token: Any, val selectorId: Long, val name: String, val candidates: Int)

    /** A started auto selector: the core's group [build] in [proxy], reached through [core]. */
    class Run(
        val service: BaseService.Interface,
        val proxy: ProxyInstance,
        val build: AutoSelectorBuild,
        val core: AutoSelectorCore,
        val name: String,
        val innerNames: Map<Long, String>,
    ) {
        /** Wakes the monitor for a sample now. */
        val kick = Channel<Unit>(Channel.CONFLATED)
        var monitor: Job? = null

        /** The group as last sampled; null before the first sample. */
        @Volatile
        var status: AutoSelectorStatus? = null
        internal var savedRounds = 0
        internal var exhausted = false
    }

    init {
        SubscriptionQueue.addListener(AutoSelectorGroupListener())
        runOnDefaultDispatcher { AutoSelectorUpdateLoop.run() }
    }

    fun current(): Run? = synchronized(lock) { run }

    /** Queues the current status (measuring, running or idle) for the service's callbacks. */
    fun publish() {
        val update = synchronized(lock) {
            val running = run
            val binder = (running?.service ?: DataStore.baseService)?.data?.binder ?: return
            val status = measuring?.let {
                AutoSelectorStatus(active = true, selectorId = it.selectorId, phase = "measuring", measuring = it.candidates)
            } ?: running?.let {
                it.status ?: AutoSelectorStatus(
                    active = true, selectorId = it.build.selectorId, corePhase = "starting",
                    membersTotal = it.build.members.size, upstream = it.build.upstream,
                    prioritized = it.build.tierLabels.isNotEmpty(), tierLabels = it.build.tierLabels,
                )
            } ?: AutoSelectorStatus.IDLE
            binder to status.toJson()
        }
        updates.trySend(update)
    }

    /** Tells the user [text]. */
    fun post(text: String) {
        Logs.i("[Auto selector] $text")
        runOnMainDispatcher { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }

    fun post(@StringRes text: Int) = post(app.getString(text))

    /** Builds [run] again (ranking [stale] first when given). */
    suspend fun rebuild(run: Run, stale: Collection<Long>?) =
        AutoSelectorBackend.rebuild(run, stale, run.proxy.profile.id, run.build.selectorId)

    /**
     * Ranks the members of [selectorId] ([stale] only, when not empty) for the start of [target];
     * returns once the ranking is stored.
     */
    suspend fun measure(service: BaseService.Interface, target: Long, selectorId: Long, stale: Collection<Long>) {
        val token = Any()
        val ready = CompletableDeferred<Unit>()
        val previous = synchronized(lock) {
            pending = token
            sweep = token
            sweepJob.also { sweepJob = null }
        }
        previous?.cancel()
        val job = runOnDefaultDispatcher(measureJob(selectorId, stale, token, ready, service, target))
        synchronized(lock) { if (sweep === token) sweepJob = job }
        ready.await()
        synchronized(lock) { if (pending === token) pending = null }
    }

    /** True when no newer measurement waits to restart the service. */
    fun claim(): Boolean = synchronized(lock) { pending == null }

    fun stopMeasuring(token: Any) {
        synchronized(lock) {
            if (measuring?.token !== token) return
            measuring = null
        }
        publish()
        DataStore.baseService?.data?.let { data ->
            data.proxy?.let { data.notification?.postNotificationTitle(it.displayProfileName) }
        }
    }

    fun releaseSweep(token: Any) {
        synchronized(lock) {
            if (sweep !== token) return
            sweep = null
            sweepJob = null
        }
    }

    /** After a ranking of [selectorId] changed its best members: restarts [profileId] when it runs. */
    fun finishEarly(service: BaseService.Interface, profileId: Long, selectorId: Long) {
        val proxy = service.data.proxy ?: return
        if (proxy.autoSelector?.selectorId != selectorId) return
        runOnMainDispatcher { AutoSelectorFinishEarly.run(service, proxy, profileId) }
    }

    fun startMonitor(run: Run) {
        run.monitor = runOnDefaultDispatcher {
            if (current() === run) startMonitorLoop(run)
        }
    }

    /** Takes the core's [sample] of [run]: publishes it, saves the members' health, and rebuilds when none works. */
    fun onSample(run: Run, sample: CoreStatus) {
        if (current() !== run) return
        val members = ArrayList<AutoSelectorStatus.Member>()
        val all = sample.members()
        while (all != null && all.hasNext()) {
            val m = all.next()
            members += AutoSelectorStatus.Member(
                tag = m.tag, name = run.build.members[m.tag]?.let(run.innerNames::get).orEmpty(),
                rank = m.rank, state = m.state, selected = m.selected, qualified = m.qualified,
                priority = m.priority, averageMs = m.averageMs, failures = m.failures,
                lastOkMs = m.lastOkMs, lastProbeMs = m.lastProbeMs,
            )
        }
        val status = AutoSelectorStatus(
            active = true,
            selectorId = run.build.selectorId,
            corePhase = sample.phase,
            membersTotal = sample.membersTotal,
            membersProbed = sample.membersProbed,
            membersAlive = sample.membersAlive,
            membersCooldown = sample.membersCooldown,
            membersSuspect = members.count { it.state == "suspect" },
            membersQualified = sample.membersQualified,
            suspended = sample.suspended,
            upstream = run.build.upstream,
            prioritized = run.build.tierLabels.isNotEmpty(),
            selectedPriority = members.firstOrNull { it.selected }?.priority ?: -1,
            selectedName = run.build.members[sample.selected]?.let(run.innerNames::get).orEmpty(),
            lastSwitchMs = sample.lastSwitchMs,
            probesInFlight = sample.probesInFlight,
            balance = sample.balance,
            tierLabels = run.build.tierLabels,
            members = members,
        )
        run.status = status
        publish()
        if (sample.roundsCompleted != run.savedRounds) {
            run.savedRounds = sample.roundsCompleted
            runCatching { AutoSelectorBackend.persistHealth(run, members) }.onFailure { Logs.w(it) }
        }
        val exhausted = status.membersTotal > 0 && status.membersProbed == status.membersTotal && status.membersAlive == 0
        if (exhausted && !run.exhausted) {
            Logs.w("[Auto selector] No running profile answers.")
            runOnDefaultDispatcher(if (run.build.upstream) onExhaustedDemote(run) else onExhaustedLoadStale(run))
        }
        run.exhausted = exhausted
    }

    /** A subscription changed group [groupId] ([affectedProfileIds] replaced or removed). */
    fun onGroupChanged(groupId: Long, affectedProfileIds: List<Long>?) {
        runOnDefaultDispatcher {
            try {
                AutoSelectorBackend.onGroupChanged(affectedProfileIds.orEmpty(), groupId)
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
    }

    /** The core of [proxy] stops: its run ends. */
    fun onClosed(proxy: ProxyInstance) {
        val ended = synchronized(lock) {
            if (startedProxy === proxy) startedProxy = null
            run?.takeIf { it.proxy === proxy }?.also { run = null }
        } ?: return
        ended.monitor?.cancel()
        publish()
    }
}
