/*
 * Searches a list of WARP address ranges for endpoints that both answer a WireGuard or MASQUE
 * probe and carry real traffic, all inside a 90 second budget. start() runs the search on one
 * worker thread and polls core counters on a second tick thread. The worker prepares the probe
 * JSON, turns the seed ranges into pools, discovers which ports answer, then probes sampled rounds
 * of fresh addresses. Probe winners queue in pending and are URL-tested four at a time; confirmed
 * ones become hits published through live. Only live is shared across threads under lock; the
 * other fields belong to the worker, while the stop flag and clock fields are atomic or volatile.
 */
package io.nekohasekai.sagernet.bg.scan

import android.os.SystemClock
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.proto.CoreConfig
import io.nekohasekai.sagernet.bg.proto.applyTo
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.outbound.OutboundFactory
import io.nekohasekai.sagernet.outbound.types.Masque
import io.nekohasekai.sagernet.outbound.types.WireGuard
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListParse
import io.nekohasekai.sagernet.scan.ScanProfiles
import io.nekohasekai.sagernet.scan.WarpPresets
import io.dravotia.mobile.TestRequest
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlin.random.Random

// one warp endpoint search: port discovery, sampled probe rounds over the seed ranges
// and data checks of the probe winners, all inside a fixed time budget
internal class WarpFinderRun(
    sessionSeed: Long,
    // the profile under test, replaced when a junk or http/2 variant of it works better
    private var base: ProxyEntity,
    // the ranges to search
    private val seeds: List<IpListEntry>,
    private val hooks: ScanRunHooks,
) : ScanRun {

    /**
     * One probe winner. port is the port the core reported answering on and entryPort the port
     * that was targeted; sent and answered give the loss that ranks candidates.
     */
    data class Candidate(
        val address: String,
        val port: Int,
        val entryPort: Int,
        val sent: Int,
        val answered: Int,
        val handshakeMs: Int,
        // three-letter colo, filled after the data check pass
        val node: String = "",
        // elapsed search time in ms when this hit was confirmed, -1 before
        val confirmedMs: Long = -1,
    )

    // one address pool: a /24 line, a smaller v4 subnet or a v6 subnet
    class Pool(
        val v6: Boolean,
        // v4 only: first usable host as a number, and how many hosts the pool has
        val v4First: Long = 0,
        val v4Count: Long = 0,
        // v6 only: masked network address and the prefix length
        val v6Net: ByteArray = ByteArray(16),
        val v6Prefix: Int = 128,
        // explicit port from the seed entry, else 0 and the discovered ports are used
        val port: Int = 0,
    ) {
        /**
         * Addresses already handed out from this pool; once its size reaches the pool's host
         * count, nextAddress marks the pool exhausted.
         */
        val used = HashSet<String>()
        /**
         * Set by nextAddress when no unused host is left; exhausted pools are skipped by
         * roundTargets and discoveryAddresses.
         */
        var exhausted = false
    }

    /**
     * Outcome of a single probe() call, read by probeTargets and guard to decide whether to redo,
     * stop or continue.
     */
    class ProbeBatch {
        // targets that passed the probe
        val winners = ArrayList<Candidate>()
        // targets that did not pass and did not fail locally
        val failures = ArrayList<Target>()
        // error that ends the search, empty otherwise
        var error = ""
        // the scan was stopped mid-batch
        var aborted = false
        // a vpn change happened while the batch ran, so the batch is redone
        var disturbed = false
        /**
         * Targets that passed or got at least one answer; zero answers in a batch makes guard run
         * a network check.
         */
        var answered = 0
        // local socket failures, such as no route to the host
        var v4LocalFailure = false
        /**
         * Both flags are set from per-target local failures and are kept apart from failures so
         * that they never trigger the no-answer network check.
         */
        var v6LocalFailure = false
    }

    /**
     * A port of 0 comes from a pool without an explicit port; roundTargets swaps in a discovered
     * port before probing.
     */
    class Target(val address: String, val port: Int)

    /**
     * The seed, the wall clock time and a process-wide counter keep two runs created in the same
     * millisecond apart; every ScanBinding call is keyed by this id.
     */
    @JvmField
    val sessionId = "warp-$sessionSeed-${System.currentTimeMillis()}-${sessionCounter.getAndIncrement()}"

    /**
     * Set by requestStop, or by the worker when a core error carries the stop marker; every loop
     * checks it before doing more work.
     */
    private val stop = AtomicBoolean(false)
    /**
     * Set in finishRun just before live.running drops to false.
     */
    private val finalized = AtomicBoolean(false)
    /**
     * Written by another thread through setNodeFilter and read on the worker by stopRuleMet.
     */
    @Volatile
    private var nodeFilter = NodeFilter()

    /**
     * Guards live only; every other field is touched by the worker thread alone.
     */
    private val lock = Any()
    private val live = ScanLiveState(
        running = true,
        total = BUDGET_SECONDS,
        stage = str(R.string.scan_stage_preparing),
    )

    /**
     * Set once the run ends; the tick thread exits at its next wake, within TICK_MS.
     */
    @Volatile
    private var tickStop = false
    /**
     * Read by the tick thread through budgetCursor, and moved forward by awaitVpn so that VPN
     * waits do not use up the budget.
     */
    @Volatile
    private var clockStartMs = 0L
    /**
     * While true, liveState and the tick loop report the running budget second instead of the
     * stored tested value.
     */
    @Volatile
    private var searching = false

    // resolved by prepare()
    private var stage = ""
    /**
     * Carrier name taken from the base outbound; the value "masque" switches every port,
     * concurrency and timeout choice.
     */
    private var carrier = ""
    /**
     * Probe JSON handed to the core for each batch; tryHttp2 and tryJunk swap it for a variant and
     * keep the variant if it wins.
     */
    private var probeJson = ""
    /**
     * Test URL read once in prepare, so a settings change during the run does not affect it.
     */
    private var testUrl = ""

    /**
     * Replaced by loadPools; dropIpv6 removes the v6 entries, so later rounds no longer draw from
     * them.
     */
    private var pools = ArrayList<Pool>()
    /**
     * Discovered ports in rank order. The list stays empty until discovery finds an answer, and
     * while it is empty, pools without a port are not sampled.
     */
    private var ports: List<Int> = emptyList()
    // winners waiting on the data check, checked in small batches, best first
    private val pending = ArrayList<Candidate>()
    // hosts picked for port discovery, reused by the slow pass
    private var discoveryHosts: List<String> = emptyList()
    // candidates that failed the data check: the slow pass re-checks the best of them
    private val unconfirmed = ArrayList<Candidate>()
    /**
     * Addresses sent to a data check in this pass; addPending skips them, and slowPass clears the
     * set so the best ones can be checked again.
     */
    private val dataChecked = HashSet<String>()
    // every confirmed hit so far, best first
    private val hits = ArrayList<Candidate>()
    /**
     * Every address that passed a data check. It drives the slow pass decision, the early
     * fast-pass cutoff and the final log.
     */
    private val confirmedAddresses = HashSet<String>()
    // last time the network check passed, elapsedMs: within the reuse window a
    // total no-answer batch is accepted without another check
    private var networkUpAtMs = -1L
    // false once the v6 pools were dropped for this run
    private var ipv6Allowed = true
    /**
     * Round-robin index into ports, kept across rounds so that port-less pools rotate through
     * every discovered port.
     */
    private var portCursor = 0
    // the slow pass is running
    private var slow = false
    // some target answered a probe during the run
    private var answeredAny = false
    /**
     * Set when tryJunk's variant won discovery; it only selects the final log message.
     */
    private var junkMode = false
    // search duration in ms, frozen when the search ends
    private var searchMs = 0L

    override fun getSessionId(): String = sessionId

    override fun isFinalized(): Boolean = finalized.get()

    override fun isStopping(): Boolean = stop.get()

    override fun disablePersist() {
        // warp runs persist nothing
    }

    /**
     * The filter affects only how many hits count toward STOP_AFTER; hits that fail it are still
     * stored and shown.
     */
    override fun setNodeFilter(filter: NodeFilter) {
        nodeFilter = filter
    }

    /**
     * The copy is taken under lock so a caller never sees a half-applied update. While searching,
     * tested is replaced by the live budget second, so the counter advances between ticks.
     */
    override fun liveState(): ScanLiveState = synchronized(lock) {
        live.copy().also {
            it.stopping = stop.get()
            if (searching) it.tested = budgetCursor()
        }
    }

    /**
     * This only raises flags. The worker notices at its next check, and live.stopping is set at
     * once so the UI reflects the request before the worker unwinds.
     */
    override fun requestStop() {
        stop.set(true)
        synchronized(lock) { live.stopping = true }
    }

    /**
     * The work and the progress polling run on separate threads, so a long blocking probe call
     * never freezes the progress counters.
     */
    override fun start() {
        Thread({ run() }, "warp-finder").start()
        // polls the core counters and advances the budget timer
        Thread({ tickLoop() }, "warp-finder-tick").start()
    }

    /**
     * Every TICK_MS, copies the core's probe and URL counters into live and notifies only when
     * something changed. lastTicked starts at Long.MAX_VALUE so that the first searching tick
     * always notifies.
     */
    private fun tickLoop() {
        var lastTicked = Long.MAX_VALUE
        while (!tickStop) {
            sleep(TICK_MS)
            if (tickStop) break
            var changed = false
            ScanBinding.INSTANCE.query(sessionId, Long.MAX_VALUE - 1)?.let { snap ->
                synchronized(lock) {
                    // Copying only on a difference avoids a progress callback every 500 ms when
                    // nothing moved.
                    if (live.probed != snap.probed || live.probePassed != snap.probePassed ||
                        live.urlTested != snap.urlTested || live.urlPassed != snap.urlPassed) {
                        live.probed = snap.probed
                        live.probePassed = snap.probePassed
                        live.urlTested = snap.urlTested
                        live.urlPassed = snap.urlPassed
                        changed = true
                    }
                }
            }
            // Example: at 12.3 s elapsed the cursor is 12, and the tick at 12.8 s sees 12 again
            // and adds no notification.
            if (searching) {
                val tested = budgetCursor()
                if (tested != lastTicked) {
                    lastTicked = tested
                    changed = true
                }
            }
            if (changed) notifyProgress()
        }
    }

    /**
     * execute returns null for a finished search, an empty string for a stop and a message for a
     * failure. Any non-Exception throwable becomes the generic unexpected-error text.
     */
    private fun run() {
        var error = ""
        var completed = false
        try {
            val result = execute()
            completed = result == null
            error = result ?: ""
        } catch (e: Exception) {
            error = e.readableMessage
        } catch (e: Throwable) {
            error = str(R.string.scan_error_unexpected)
        }
        // a stopped run reports no error
        try {
            // When a stop was requested and the search did not finish, the error is blanked, so a
            // stopped run never shows a failure.
            finishRun(completed, if (!stop.get() || completed) error else "")
        } catch (e: Throwable) {
            // the session is closed below regardless
        }
        // These three run even if finishRun threw. The tick thread is told to stop first, so it
        // does not poll a session that ScanBinding.stop is closing.
        tickStop = true
        hooks.finished()
        ScanBinding.INSTANCE.stop(sessionId)
    }

    /**
     * A completed run already logged through logOutcome, so only stopped or failed-free early
     * exits log the hit count here.
     */
    private fun finishRun(completed: Boolean, error: String) {
        if (!completed && error.isEmpty()) {
            pushLog(plural(R.plurals.scan_warp_log_found, hits.size))
        }
        finalized.set(true)
        synchronized(lock) {
            live.running = false
            live.error = error
            // freeze the time at search end, capped at the budget to absorb second rounding
            live.tested = minOf(BUDGET_SECONDS, ((searchMs + 500) / 1000))
            live.total = BUDGET_SECONDS
        }
    }

    /**
     * The steps run in order, and each checks stop so a request is honoured between them.
     */
    private fun execute(): String? {
        // Gives elapsedMs and awaitVpn a base while preparing; it is reset below once preparation
        // is over.
        clockStartMs = now()

        val prepareError = prepare()
        if (prepareError.isNotEmpty()) return prepareError
        if (stop.get()) return ""

        val poolError = loadPools()
        if (poolError.isNotEmpty()) return poolError
        if (stop.get()) return ""

        // the search window opens now, so preparation above never eats the budget
        clockStartMs = now()
        searching = true
        setTested(budgetCursor(), BUDGET_SECONDS)
        try {
            val searchError = search()
            if (searchError.isNotEmpty()) return searchError
            if (stop.get()) return ""
        } finally {
            searchMs = elapsedMs()
            searching = false
        }

        logOutcome()
        return null
    }

    /**
     * Derives the carrier and the compact probe JSON from the base outbound, then validates the
     * base profile for the data check. It fails when no endpoint JSON can be built.
     */
    private fun prepare(): String {
        setStage(str(R.string.scan_stage_preparing))
        pushLog(str(R.string.scan_warp_log_checking_profile))

        carrier = ScanProfiles.warpCarrier(base.outbound)
        val endpoint = ScanProfiles.warpProbeEndpoint(base.outbound)
        if (!endpoint.ok || endpoint.json.isEmpty()) {
            return endpoint.error.ifEmpty { str(R.string.scan_base_warp_build) }
        }
        probeJson = endpoint.json.toCompact()

        val baseError = ScanTestConfigs.validateBase(base)
        if (baseError.isNotEmpty()) return baseError
        testUrl = DataStore.testUrl
        return ""
    }

    /**
     * v6 reachability is tested once up front. With only v6 pools, a failed check ends the run;
     * with mixed pools, only the v6 ones are dropped.
     */
    private fun loadPools(): String {
        if (seeds.isEmpty()) return str(R.string.scan_error_base_list_empty)
        pools = buildPools(seeds)
        if (pools.isEmpty()) return str(R.string.scan_warp_error_no_range)

        val hasV4 = pools.any { !it.v6 }
        val hasV6 = pools.any { it.v6 }
        if (hasV6 && !networkUp(probeV6 = true)) {
            // A stop during the network check returns empty, so execute treats it as a stop rather
            // than an error.
            if (stop.get()) return ""
            if (!hasV4) {
                return str(R.string.scan_warp_error_ipv6_only)
            }
            dropIpv6(str(R.string.scan_warp_log_no_ipv6))
        }
        return ""
    }

    /**
     * The no-hit message is chosen by priority: nothing ever answered, then answers seen with the
     * junk variant, then answers without working data.
     */
    private fun logOutcome() {
        if (confirmedAddresses.isNotEmpty()) {
            pushLog(plural(R.plurals.scan_warp_log_found, confirmedAddresses.size))
            return
        }
        pushLog(
            str(
                when {
                    !answeredAny -> R.string.scan_warp_log_no_answer
                    junkMode -> R.string.scan_warp_log_junk_no_data
                    else -> R.string.scan_warp_log_no_data
                },
            ),
        )
    }

    /**
     * Example: the fast pass ends at 55 s with no confirmation, so 35 s is left, which is at least
     * SLOW_MIN_MS, and the slow pass runs. Ending at 75 s leaves 15 s, and the run stops there.
     */
    private fun search(): String {
        val fastError = searchPass()
        if (fastError.isNotEmpty()) return fastError
        if (stop.get()) return ""
        // slow pass, only when the fast pass confirmed nothing and enough budget is left
        if (confirmedAddresses.isEmpty() && budgetLeftMs() >= SLOW_MIN_MS) {
            return slowPass()
        }
        return ""
    }

    /**
     * Discovery runs only while ports is empty, so a slow pass after a successful discovery reuses
     * the ranked ports.
     */
    private fun searchPass(): String {
        val discovered = ArrayList<Target>()
        if (ports.isEmpty()) {
            val discoveryError = discoverPorts(discovered)
            if (discoveryError.isNotEmpty()) return discoveryError
            if (stop.get()) return discoveryError
        }

        // the configured endpoint is probed in the first round too
        val baseHost = host(base.outbound.server)
        // A MASQUE profile without a usable port falls back to 443. A WireGuard profile without
        // one gets 0 and is not added to round 1.
        val basePort = base.outbound.serverPort
            ?.takeIf { it > 0 } ?: if (isMasque()) MASQUE_DEFAULT_PORT else 0
        val seeded = discovered.any { it.address == baseHost }
        if (baseHost.isNotEmpty() && basePort > 0 && !seeded) {
            discovered.add(0, Target(baseHost, basePort))
        }

        return sampleRounds(discovered)
    }

    /**
     * Each round draws fresh addresses from every live pool. The loop ends on stop, when the stop
     * rule is met, or once every pool is sampled out; errors from the probe end the search.
     */
    private fun sampleRounds(discovered: MutableList<Target>): String {
        var round = 1
        while (!stop.get() && !stopRuleMet()) {
            val targets = ArrayList<Target>()
            // the first round also probes the port discovery answers
            if (round == 1) targets.addAll(discovered)
            targets.addAll(roundTargets())
            if (targets.isEmpty()) break // every pool sampled out

            setStage(str(R.string.scan_stage_searching))
            pushLog(
                app.resources.getQuantityString(
                    R.plurals.scan_warp_log_round,
                    targets.size, round, targets.size,
                ),
            )
            // With collect false, winners go straight to pending and are data-checked inside
            // probeTargets before the next chunk.
            val roundError = probeTargets(targets, collect = false, found = null)
            if (roundError.isNotEmpty()) return roundError
            round++
        }
        return ""
    }

    /**
     * Probes every host against every preset port at discovery concurrency with one attempt. If
     * nothing answers, MASQUE tries an HTTP/2 fallback variant. WireGuard tries the junk variant,
     * then the remaining ports on a few hosts, plain and with junk. In the slow pass this last
     * step needs at least 30 s left. Ports that answered are ranked, and each answering host is
     * passed to round 1 once.
     */
    private fun discoverPorts(found: MutableList<Target>): String {
        val preset = if (isMasque()) WarpPresets.MASQUE_PORTS else WarpPresets.WIREGUARD_PORTS
        // Only the fast pass picks new hosts, which marks them used in their pools; the slow pass
        // reuses a subset of them.
        if (!slow) {
            discoveryHosts = discoveryAddresses(DISCOVERY_ADDRESSES, preferV4 = !isMasque())
        }
        val port_hosts = if (slow) slowDiscoveryAddresses() else discoveryHosts
        if (port_hosts.isEmpty()) return ""
        setStage(str(R.string.scan_stage_finding_ports))
        pushLog(plural(R.plurals.scan_warp_log_finding_ports, port_hosts.size))
        val discovered = ArrayList<Candidate>()
        // collect true keeps winners in discovered instead of data-checking them, because they
        // only serve to find ports here.
        val initialError = probeTargets(crossTargets(port_hosts, preset), collect = true, found = discovered)
        if (initialError.isNotEmpty() || stop.get()) return initialError
        if (isMasque()) {
            tryHttp2(crossTargets(port_hosts, preset), discovered)
            if (stop.get()) return ""
        } else {
            val junkError = tryJunk(crossTargets(port_hosts, preset), discovered)
            if (junkError.isNotEmpty() || stop.get()) return junkError
            // The extra-port sweep is skipped when the stop rule is already met, and in the slow
            // pass when less than 30 s remains.
            if (discovered.isEmpty() && !stopRuleMet() &&
                (!slow || budgetLeftMs() >= SLOW_FALLBACK_MIN_MS)) {
                // nothing on the preset ports: try the remaining wireguard ports on a few hosts
                val morePorts = WarpPresets.WIREGUARD_ALL_PORTS.filter { it !in preset }
                pushLog(plural(R.plurals.scan_warp_log_more_ports, morePorts.size))
                val moreError = probeTargets(
                    crossTargets(port_hosts.take(if (slow) 1 else FALLBACK_ADDRESSES), morePorts),
                    collect = true,
                    found = discovered,
                )
                if (moreError.isNotEmpty() || stop.get()) return moreError
                // tryJunk returns at once if the plain extra-port probe found anything or the base
                // outbound already has amnezia enabled.
                val jError = tryJunk(crossTargets(port_hosts.take(if (slow) 1 else FALLBACK_ADDRESSES), morePorts), discovered)
                if (jError.isNotEmpty() || stop.get()) return jError
            }
        }
        if (discovered.isNotEmpty()) {
            // ports that received an answer, ranked by how many hosts answered on them,
            // ties broken by the preset order
            val hitCount = HashMap<Int, Int>()
            // Example: ports A and B each answered on 3 hosts and C on 1. The order is A, B, C
            // when A comes before B in the preset, because ties fall back to portRank.
            discovered.forEach { hitCount[it.port] = (hitCount[it.port] ?: 0) + 1 }
            ports = hitCount.keys.sortedWith(
                compareByDescending<Int> { hitCount[it] ?: 0 }
                    .thenBy { portRank(preset, it) },
            )
            pushLog(app.getString(R.string.scan_warp_log_ports, ports.joinToString(", ")))
            // hand the discovery answers to the first round, one target per address
            val seen = HashSet<String>()
            for (port in ports) {
                discovered.forEach {
                    if (it.port == port && seen.add(it.address)) found.add(Target(it.address, port))
                }
            }
        }
        return ""
    }

    /**
     * Checks pending best first in batches of DATA_BATCH, marking each address as checked before
     * the call so new winners for it are not queued again. Confirmed ones are stored even when the
     * check returns an error. The loop stops early once the stop rule holds, which can leave
     * candidates pending.
     */
    private fun drainPending(): String {
        while (pending.isNotEmpty() && !stop.get() && !stopRuleMet()) {
            pending.sortWith(BETTER)
            val batch = ArrayList(pending.subList(0, minOf(DATA_BATCH, pending.size)))
            pending.subList(0, batch.size).clear()
            // checked entries are not queued again in this pass, the slow pass clears the set
            batch.forEach { dataChecked.add(it.address) }
            val confirmed = ArrayList<Candidate>()
            val checkError = dataCheck(batch, confirmed)
            storeConfirmed(confirmed)
            if (checkError.isNotEmpty()) return checkError
            if (stop.get()) break
        }
        return ""
    }

    // re-checks the best failed and pending candidates, then searches again
    // with slower timeouts
    private fun slowPass(): String {
        slow = true
        pushLog(str(R.string.scan_warp_log_slow_pass))

        val carried = ArrayList(unconfirmed)
        // An address already among the failures is not added twice; its failed entry is kept.
        pending.forEach { winner -> if (carried.none { it.address == winner.address }) carried.add(winner) }
        carried.sortWith(BETTER)
        pending.clear()
        // Clearing the checked set lets addPending accept the carried candidates again.
        dataChecked.clear()
        addPending(carried.take(SLOW_RECHECK))
        val checkError = drainPending()
        if (checkError.isNotEmpty() || stop.get()) return checkError

        return searchPass()
    }

    /**
     * Takes up to PER_PREFIX new addresses per pool and interleaves them. Example: three pools of
     * 16 give 48 targets in the order p1[0], p2[0], p3[0], p1[1], and so on, so a slow or dead
     * prefix cannot fill a whole chunk.
     */
    private fun roundTargets(): List<Target> {
        // up to PER_PREFIX fresh addresses from each live pool
        val groups = ArrayList<List<Target>>()
        for (pool in pools) {
            // Port-less pools wait until discovery has produced at least one port.
            if (pool.exhausted || (pool.port <= 0 && ports.isEmpty())) continue
            val group = ArrayList<Target>()
            for (i in 0 until PER_PREFIX) {
                val address = nextAddress(pool)
                if (address.isEmpty()) break
                group.add(Target(address, pool.port))
            }
            if (group.isNotEmpty()) groups.add(group)
        }
        // interleave one address per pool at a time so every prefix is probed early
        val targets = ArrayList<Target>()
        for (i in 0 until PER_PREFIX) {
            for (group in groups) {
                if (i < group.size) {
                    val target = group[i]
                    targets.add(if (target.port > 0) target else {
                        // Example: with ports [A, B], three port-less targets get A, B, A, and the
                        // next round continues from B.
                        Target(target.address, ports[portCursor++ % ports.size])
                    })
                }
            }
        }
        return targets
    }

    // probes the targets in chunks. with collect the winners go to `found`, otherwise
    // they are data-checked right away. returns an error string that ends the search
    private fun probeTargets(
        targets: List<Target>,
        collect: Boolean,
        found: MutableList<Candidate>?,
    ): String {
        // Chunk sizes are, for discovery, 96 for WireGuard and 32 for MASQUE in the fast pass, and
        // 64 and 16 in the slow pass. Round chunks are 32 in the fast pass, and in the slow pass
        // 32 for WireGuard and 8 for MASQUE. The stop rule is checked between chunks.
        val chunk = chunkFor(collect)
        var offset = 0
        while (offset < targets.size && !stop.get() && !stopRuleMet()) {
            var batch = targets.subList(offset, minOf(offset + chunk, targets.size)).toList()
            // v6 targets are skipped once the v6 pools were dropped
            if (!ipv6Allowed) batch = batch.filterNot { isIpv6(it.address) }
            if (batch.isNotEmpty()) {
                awaitVpn()
                if (stop.get()) break
                val endpoints = probe(batch, collect)
                // redo the same chunk
                if (endpoints.disturbed) continue
                if (endpoints.error.isNotEmpty()) return endpoints.error
                // Aborted means a stop arrived during the batch, so the method returns empty.
                if (endpoints.aborted) break
                // guard can end the search on a dead network or drop the v6 pools before winners
                // are used.
                val guard = guard(endpoints)
                if (guard.isNotEmpty()) return guard
                if (endpoints.answered > 0) answeredAny = true
                // found is null in sampleRounds, so rounds add winners only through addPending.
                found?.addAll(endpoints.winners)
                if (!collect) {
                    addPending(endpoints.winners)
                    val winnersError = drainPending()
                    if (winnersError.isNotEmpty()) return winnersError
                }
            }
            offset += chunk
        }
        return ""
    }

    /**
     * Interprets a batch. No answers together with a local v4 failure means the network is down. A
     * local v6 failure drops v6. Any answer, or no ordinary failures, passes. A silent batch with
     * v4 targets needs a network check unless one passed within NETWORK_REUSE_MS: a check passed
     * at 30 s covers a silent batch at 37 s, while one at 41 s checks again.
     */
    private fun guard(endpoints: ProbeBatch): String {
        if (endpoints.answered == 0 && endpoints.v4LocalFailure) {
            return if (stop.get()) "" else str(R.string.scan_error_network_down)
        }
        // a local v6 failure means this device has no v6 egress: drop the v6 pools
        if (endpoints.v6LocalFailure && ipv6Allowed) dropIpv6(str(R.string.scan_warp_log_no_ipv6_route))
        if (endpoints.answered > 0 || endpoints.failures.isEmpty()) return ""
        if (endpoints.failures.any { !isIpv6(it.address) }) {
            // a recent passed check covers this batch
            if (networkUpAtMs >= 0 && elapsedMs() - networkUpAtMs < NETWORK_REUSE_MS) return ""
            if (!networkUp(probeV6 = false)) {
                return if (stop.get()) "" else str(R.string.scan_error_network_down)
            }
            networkUpAtMs = elapsedMs()
            return ""
        }
        // v6-only batch without answers: drop v6 unless the v6 network check passes
        if (ipv6Allowed && !networkUp(probeV6 = true)) {
            if (!stop.get()) dropIpv6(str(R.string.scan_warp_log_ipv6_unreachable))
        }
        return ""
    }

    /**
     * Runs at most once per run. Pools and later rounds lose their v6 entries, and probeTargets
     * filters v6 targets already queued.
     */
    private fun dropIpv6(log: String) {
        if (!ipv6Allowed) return
        ipv6Allowed = false
        pools.removeAll { it.v6 }
        pushLog(log)
    }

    /**
     * Sends one batch to the core and sorts each result into a winner, a local failure or a plain
     * failure. A VPN change during the call discards the whole batch.
     */
    private fun probe(targets: List<Target>, collect: Boolean): ProbeBatch {
        val result = ProbeBatch()
        val handshakeTimeout = handshakeTimeoutMs()
        // as many attempts as fit the remaining budget, at least one
        val attempts = ((budgetLeftMs() - 1000) / handshakeTimeout)
            .coerceIn(1L, attemptsFor(collect).toLong()).toInt()
        val request = ScanProbeRequest(
            sessionId,
            ScanTargetSpec(targets.map { IpListEntry(it.address, it.port) }, emptyList(), "list", false),
            0L,
            targets.size,
            concurrencyFor(collect),
            2,
            warp = ScanWarpOptions(probeJson, attempts, handshakeTimeout),
        )
        // The mark is taken before the call so that any VPN change during it is detected.
        val mark = VpnWindow.INSTANCE.mark()
        val response = ScanBinding.INSTANCE.probe(request)
        // a vpn change during the batch invalidates every answer: redo the batch
        if (!stop.get() && VpnWindow.INSTANCE.disturbed(mark)) {
            result.disturbed = true
            return result
        }
        if (response.error.isNotEmpty()) {
            // The core reports a stop with a marker text; setting the flag here makes every caller
            // unwind as stopped, not failed.
            if (isStopped(response.error)) stop.set(true)
            if (stop.get()) result.aborted = true
            else result.error = response.error
            return result
        }
        for (item in response.results) {
            // The core's address is reduced to a bare host, falling back to the raw text when it
            // is not a single host.
            val address = host(item.address).ifEmpty { item.address }
            val target = item.port
            // The candidate is stored on the port the core says answered, while the targeted port
            // stays as entryPort.
            val probePort = if (item.probePort > 0) item.probePort else target
            if (item.answered > 0 || item.passed) result.answered++
            when {
                item.passed -> result.winners.add(
                    Candidate(address, probePort, target, item.sent, item.answered, item.handshakeMs),
                )
                item.localFailure -> if (isIpv6(address)) result.v6LocalFailure = true else result.v4LocalFailure = true
                else -> result.failures.add(Target(address, target))
            }
        }
        // The core ended the session on its own; unless a stop was requested, that becomes an
        // error that ends the search.
        if (response.aborted) {
            if (stop.get()) result.aborted = true
            else result.error = str(R.string.scan_error_session_ended)
        }
        return result
    }

    // connectivity check against public resolvers, repeated while a vpn change
    // disturbs it
    private fun networkUp(probeV6: Boolean): Boolean {
        val restore = stage
        try {
            setStage(str(R.string.scan_stage_checking_network))
            pushLog(str(R.string.scan_log_checking_network))
            while (true) {
                awaitVpn()
                if (stop.get()) return false
                val mark = VpnWindow.INSTANCE.mark()
                val result = ScanBinding.INSTANCE.checkNetwork(
                    if (probeV6) NETWORK_CHECK_TARGETS_V6 else NETWORK_CHECK_TARGETS,
                    NETWORK_CHECK_TIMEOUT_MS,
                )
                if (!stop.get() && VpnWindow.INSTANCE.disturbed(mark)) continue
                return result.up
            }
        } finally {
            setStage(restore)
        }
    }

    // waits while the vpn settles; the waiting time does not count against the budget
    private fun awaitVpn() {
        val restore = stage
        val waited = VpnWindow.INSTANCE.awaitSettled(stop) {
            setStage(str(R.string.scan_stage_vpn_wait))
            pushLog(str(R.string.scan_log_vpn_wait))
        }
        if (waited <= 0L) return
        clockStartMs += waited
        setStage(restore)
    }

    // url-tests the candidates through their own outbounds. confirmed ones go to
    // `checked` with their colo, failed ones to `unconfirmed`. returns an error string
    // only when the check could not finish
    private fun dataCheck(candidates: List<Candidate>, checked: MutableList<Candidate>): String {
        if (candidates.isEmpty()) return ""
        val restore = stage
        try {
            setStage(str(R.string.scan_stage_checking_data))
            pushLog(plural(R.plurals.scan_warp_log_checking_data, candidates.size))

            val pack = ScanTestConfigs.build(
                base,
                candidates.map { ScanTestTarget(it.address, it.port) },
            )
            if (pack.error.isNotEmpty()) return pack.error
            // Without a build or tags, the method returns empty. The batch is then neither
            // confirmed nor recorded as failed, and stays marked as checked.
            val config = pack.build ?: return ""
            if (config.outboundTags.isEmpty()) return ""

            val outboundTags = config.outboundTags.map { tag ->
                val index = pack.tagToTarget[tag] ?: -1
                if (index in candidates.indices) {
                    IpListParse.formatTarget(candidates[index].address, candidates[index].port)
                } else tag
            }
            val request = CoreConfig.from(config).let {
                TestRequest().apply {
                    it.applyTo(this)
                    useDefaultOutbound = false
                    url = testUrl
                    maxConcurrency = candidates.size
                    // 3 s in the fast pass; in the slow pass the budget left, clamped between 3 s
                    // and 8 s.
                    timeoutMs = dataTimeoutMs()
                    // the colo from the trace fills the node
                    traceColo = true
                }
            }
            awaitVpn()
            if (stop.get()) return ""
            val mark = VpnWindow.INSTANCE.mark()
            val results = try {
                ScanBinding.INSTANCE.urlTest(sessionId, request, outboundTags, false)
            } catch (e: Exception) {
                val message = e.readableMessage
                if (isStopped(message)) stop.set(true)
                if (stop.get()) return ""
                // a vpn change during the call: queue the batch again
                if (VpnWindow.INSTANCE.disturbed(mark)) {
                    // Re-queued straight into pending, so the dataChecked filter in addPending
                    // does not block the retry.
                    pending.addAll(candidates)
                    return ""
                }
                return message.ifEmpty { str(R.string.scan_error_data_check_no_answer) }
            }

            // The set records which candidates already have a result, so the first result per
            // candidate wins and later duplicates are ignored.
            val answered = HashSet<Int>()
            // answered but failed the data check
            val failed = ArrayList<Candidate>()
            var disturbed = false
            results.forEach { result ->
                val index = pack.tagToTarget[result.outboundTag] ?: return@forEach
                if (index !in candidates.indices || !answered.add(index)) return@forEach
                if (result.error.isEmpty()) {
                    checked.add(candidates[index].copy(node = nodeOf(result.colo)))
                } else if (isAborted(result.error)) {
                    disturbed = true
                } else {
                    failed.add(candidates[index])
                }
            }
            // a target without any result means the test ended early
            if (pack.tagToTarget.values.any { it !in answered }) disturbed = true
            // a vpn change during the call: queue everything not confirmed again
            if (!stop.get() && VpnWindow.INSTANCE.disturbed(mark)) {
                candidates.filterNot { candidate -> checked.any { it.address == candidate.address } }
                    .forEach { pending.add(it) }
                return ""
            }
            // The failures feed the fast-pass cutoff at FAST_DATA_FAILURES and the slow-pass
            // re-check.
            unconfirmed.addAll(failed)
            if (disturbed && !stop.get()) {
                return str(R.string.scan_error_data_check_ended)
            }
            return ""
        } finally {
            setStage(restore)
        }
    }

    /**
     * Applies only to a MASQUE base with version fallback disabled and HTTP/2 not forced, when
     * discovery found nothing. The copy allows fallback. On success it replaces base and probeJson
     * for the rest of the run; otherwise the old JSON comes back and found is emptied. Errors are
     * not passed on.
     */
    private fun tryHttp2(targets: List<Target>, found: MutableList<Candidate>) {
        val masque = base.outbound as? Masque
        if (found.isNotEmpty() || masque == null || masque.http_version == 2 ||
            !masque.disable_version_fallback || stopRuleMet()) return
        val entity = copyOf(base) ?: return
        val copy = entity.outbound as? Masque ?: return
        copy.http_version = 0
        copy.disable_version_fallback = false
        // The edited outbound is set on the copy again before the probe JSON is built from it.
        entity.putOutbound(entity.outbound)
        val json = probeJsonOf(entity)
        if (json.isEmpty()) return
        pushLog(str(R.string.scan_warp_log_trying_http2))
        val previous = probeJson
        probeJson = json
        val error = probeTargets(targets, collect = true, found = found)
        if (stop.get()) return
        if (error.isNotEmpty() || found.isEmpty()) {
            probeJson = previous
            found.clear()
            return
        }
        base = entity
        probeJson = json
        synchronized(lock) { live.warpHttp2 = true }
        pushLog(str(R.string.scan_warp_log_http2_mode))
    }

    /**
     * Same scheme for a WireGuard base without amnezia: the junk variant is probed and, on
     * success, becomes the base for all later probes and data checks. Unlike tryHttp2, probe
     * errors are returned.
     */
    private fun tryJunk(targets: List<Target>, found: MutableList<Candidate>): String {
        val wireGuard = base.outbound as? WireGuard
        if (found.isNotEmpty() || wireGuard == null || wireGuard.enable_amnezia || stopRuleMet()) return ""
        val entity = copyOf(base) ?: return ""
        val copy = entity.outbound as? WireGuard ?: return ""
        ScanProfiles.applyWarpJunk(copy)
        entity.putOutbound(entity.outbound)
        val json = probeJsonOf(entity)
        if (json.isEmpty()) return ""
        pushLog(str(R.string.scan_warp_log_trying_junk))
        val previous = probeJson
        probeJson = json
        val error = probeTargets(targets, collect = true, found = found)
        if (error.isNotEmpty() || stop.get()) return error
        if (found.isEmpty()) {
            probeJson = previous
            return ""
        }
        base = entity
        junkMode = true
        synchronized(lock) { live.warpJunk = true }
        pushLog(str(R.string.scan_warp_log_junk_mode))
        return ""
    }

    /**
     * Every candidate in one batch gets the same confirmation time, which stopRuleMet uses for its
     * quiet period.
     */
    private fun storeConfirmed(checked: List<Candidate>) {
        if (checked.isEmpty()) return
        val sustained = elapsedMs()
        checked.forEach { confirmedAddresses.add(it.address) }
        pushLog(plural(R.plurals.scan_warp_log_confirmed, checked.size))
        addHits(checked.map { it.copy(confirmedMs = sustained) })
    }

    /**
     * Example: a hit with 0% loss and 80 ms, confirmed at 20,000 ms, is replaced by a new result
     * for the same address with 0% loss and 60 ms, which keeps 20,000. The sorted list is then
     * published and hooks.results is called.
     */
    private fun addHits(newCandidates: List<Candidate>) {
        // one hit per address, the better candidate keeps the first confirmation time
        for (candidate in newCandidates) {
            val index = hits.indexOfFirst { it.address == candidate.address }
            if (index < 0) hits.add(candidate)
            else if (better(candidate, hits[index])) hits[index] = candidate.copy(confirmedMs = hits[index].confirmedMs)
        }
        hits.sortWith(BETTER)
        val items = hits.map(::hitOf)
        synchronized(lock) {
            live.found = items.size
            live.hits = items
        }
        hooks.results()
    }

    /**
     * Keeps one entry per address, replacing it only with a better one.
     */
    private fun addPending(newCandidates: List<Candidate>) {
        for (candidate in newCandidates) {
            // confirmed addresses are final, checked ones wait for the slow pass
            if (candidate.address in confirmedAddresses || candidate.address in dataChecked) continue
            val index = pending.indexOfFirst { it.address == candidate.address }
            if (index < 0) pending.add(candidate)
            else if (better(candidate, pending[index])) pending[index] = candidate
        }
    }

    /**
     * Checks, in order: STOP_AFTER hits passing the node filter, the full budget, the fast-pass
     * cutoff, and then a quiet period. Example: the last passing hit was confirmed at 42,000 ms
     * and nothing is pending, so at 52,000 ms the search stops.
     */
    private fun stopRuleMet(): Boolean {
        // hits that pass the node filter count toward the stop limit
        val sustained = nodeFilter
        var strong = 0
        var newestStrongMs = -1L
        for (hit in hits) {
            if (sustained.passes(hit.node)) {
                strong++
                newestStrongMs = maxOf(newestStrongMs, hit.confirmedMs)
            }
        }
        if (strong >= STOP_AFTER) return true
        val elapsed = elapsedMs()
        if (elapsed >= BUDGET_MS) return true
        // the fast pass gives up early when nothing was confirmed
        if (!slow && confirmedAddresses.isEmpty() &&
            (elapsed >= FAST_PASS_MS || unconfirmed.size >= FAST_DATA_FAILURES)) return true
        // stop after a quiet period since the last matching hit, once nothing is pending
        return newestStrongMs >= 0 && pending.isEmpty() && elapsed - newestStrongMs >= QUIET_MS
    }

    private fun isMasque() = carrier == "masque"

    /**
     * MASQUE uses 16, or 8 in the slow pass. Fast WireGuard discovery uses 48, and everything else
     * 32.
     */
    private fun concurrencyFor(collect: Boolean): Int = when {
        isMasque() -> if (slow) SLOW_MASQUE_CONCURRENCY else MASQUE_CONCURRENCY
        collect && !slow -> DISCOVERY_CONCURRENCY
        else -> CONCURRENCY
    }

    private fun chunkFor(collect: Boolean): Int {
        if (collect) return concurrencyFor(true) * 2
        return when {
            slow -> concurrencyFor(false)
            else -> CHUNK
        }
    }

    /**
     * Slow pass 2, discovery 1, search rounds 3; probe() also caps these by the budget left.
     */
    private fun attemptsFor(collect: Boolean): Int = when {
        slow -> SLOW_ATTEMPTS
        collect -> DISCOVERY_ATTEMPTS
        else -> ATTEMPTS
    }

    /**
     * 1 s in the fast pass; 4 s for MASQUE and 3 s for WireGuard in the slow pass.
     */
    private fun handshakeTimeoutMs() = when {
        !slow -> HANDSHAKE_TIMEOUT_MS
        isMasque() -> SLOW_MASQUE_HANDSHAKE_TIMEOUT_MS
        else -> SLOW_HANDSHAKE_TIMEOUT_MS
    }

    /**
     * Example in the slow pass: 5,200 ms left gives 5,200, 20,000 gives 8,000, and 1,000 gives
     * 3,000.
     */
    private fun dataTimeoutMs(): Int {
        if (!slow) return DATA_TIMEOUT_MS
        return budgetLeftMs().coerceIn(DATA_TIMEOUT_MS.toLong(), SLOW_DATA_TIMEOUT_MS.toLong()).toInt()
    }

    /**
     * Alternates v4 and v6 discovery hosts up to the count. Example: v4 [a, b, c], v6 [x, y] and a
     * count of 6 give a, x, b, y, c; MASQUE's count of 2 gives a, x.
     */
    private fun slowDiscoveryAddresses(): List<String> {
        val count = if (isMasque()) SLOW_MASQUE_DISCOVERY_ADDRESSES else SLOW_DISCOVERY_ADDRESSES
        val addresses = discoveryHosts
        val v4 = addresses.filterNot(Companion::isIpv6)
        val v6 = if (ipv6Allowed) addresses.filter(Companion::isIpv6) else emptyList()
        val mixed = ArrayList<String>()
        var i = 0
        while (mixed.size < count && (i < v4.size || i < v6.size)) {
            if (i < v4.size) mixed.add(v4[i])
            if (i < v6.size && mixed.size < count) mixed.add(v6[i])
            i++
        }
        return mixed
    }

    /**
     * Address-major order: 2 hosts and 3 ports give 6 targets, with all ports of the first host
     * before the second.
     */
    private fun crossTargets(addresses: List<String>, portsToProbe: List<Int>): List<Target> =
        addresses.flatMap { address -> portsToProbe.map { port -> Target(address, port) } }

    /**
     * Takes hosts only from pools without a fixed port. When preferV4 is set, the first host of
     * each v4 pool comes first. Then pools are visited round robin, v6 before v4. misses counts
     * consecutive empty pools, so the loop ends once every pool has run dry. Every host taken is
     * marked used.
     */
    private fun discoveryAddresses(count: Int, preferV4: Boolean): List<String> {
        val discovered = ArrayList<String>()
        val usable = pools.filter { it.port <= 0 && !it.exhausted }
        // the first host of each v4 pool first
        if (preferV4) for (pool in usable) {
            if (discovered.size >= count) break
            if (pool.v6) continue
            val address = formatV4(pool.v4First)
            if (address !in pool.used) {
                pool.used.add(address)
                discovered.add(address)
            }
        }
        val V6 = usable.filter { it.v6 }
        val V4 = usable.filter { !it.v6 }
        val usableSorted = V6 + V4
        var idx = 0
        var misses = 0
        while (discovered.size < count && misses < usableSorted.size) {
            val pool = usableSorted[idx % usableSorted.size]
            idx++
            val address = nextAddress(pool)
            if (address.isEmpty()) { misses++; continue }
            discovered.add(address)
            misses = 0
        }
        return discovered
    }

    private fun v4ToLong(bytes: ByteArray): Long {
        var result = 0L
        for (b in bytes) result = (result shl 8) or (b.toLong() and 0xFF)
        return result
    }

    // a random unused address of the pool, empty once the pool is exhausted
    private fun nextAddress(pool: Pool): String {
        if (pool.exhausted) return ""
        if (pool.v6 && pool.v6Prefix < 120) {
            val network = pool.v6Net.copyOf()
            for (i in 0 until 16) {
                // Example with prefix 60: bytes 0 to 6 keep all 8 bits and are skipped, byte 7
                // keeps its top 4 bits (0xF0) and randomizes the low nibble, and bytes 8 to 15 are
                // fully random.
                val bitsInByte = (pool.v6Prefix - i * 8).coerceIn(0, 8)
                if (bitsInByte == 8) continue
                val keep = (0xFF shl (8 - bitsInByte)) and 0xFF
                network[i] = ((network[i].toInt() and keep) or (Random.nextInt(256) and keep.inv() and 0xFF)).toByte()
            }
            return takeAddress(pool, formatV6(network))
        }
        // Example: a v6 /120 pool holds 256 hosts and a /128 holds 1.
        val total = if (pool.v6) 1L shl (128 - pool.v6Prefix) else pool.v4Count
        // every host already used
        if (pool.used.size >= total) {
            pool.exhausted = true
            return ""
        }
        repeat(64) {
            val offset = Random.nextLong(total)
            val address = addressAt(pool, offset)
            if (address !in pool.used) return takeAddress(pool, address)
        }
        // mostly used pool: sweep it for a free host
        var offset = 0L
        while (offset < total) {
            val address = addressAt(pool, offset)
            if (address !in pool.used) return takeAddress(pool, address)
            offset++
        }
        pool.exhausted = true
        return ""
    }

    /**
     * v4 adds the offset to the first host; v6 ORs it into the last byte of the masked network.
     */
    private fun addressAt(pool: Pool, offset: Long): String {
        if (!pool.v6) return formatV4(pool.v4First + offset)
        val address = pool.v6Net.copyOf()
        // v6 pools here are /120 or narrower, so the offset fits the last byte
        address[15] = (address[15].toInt() or offset.toInt()).toByte()
        return formatV6(address)
    }

    private fun takeAddress(pool: Pool, address: String): String {
        pool.used.add(address)
        return address
    }

    // preset ports rank by their preset position, other ports after them
    private fun portRank(preset: List<Int>, port: Int): Int =
        preset.indexOf(port).takeIf { it >= 0 } ?: (preset.size + WarpPresets.WIREGUARD_ALL_PORTS.indexOf(port))

    /**
     * A bare address becomes a /32 or /128 host, unparsable seeds are skipped and an out-of-range
     * port becomes 0. Each v6 seed is one pool. v4 ranges narrower than /24 are one pool; wider
     * ones are split into /24 lines. At most MAX_POOLS survive.
     */
    private fun buildPools(seeds: List<IpListEntry>): ArrayList<Pool> {
        val capV4 = carrier == "masque"
        val pools = ArrayList<Pool>()
        for (seed in seeds) {
            val subnet = seed.cidr.trim().let {
                if (it.contains('/')) it else "$it${if (isIpv6(it)) "/128" else "/32"}"
            }
            val (bytes, prefix) = parseSubnet(subnet) ?: continue
            val port = seed.port.takeIf { it in 1..65535 } ?: 0
            if (bytes.size == 16) {
                pools.add(Pool(v6 = true, v6Net = maskV6(bytes, prefix), v6Prefix = prefix, port = port))
                continue
            }
            val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
            val network = v4ToLong(bytes) and mask
            if (prefix > 24) {
                // skip the network and broadcast addresses when the subnet has other hosts
                val size = 1L shl (32 - prefix)
                pools.add(
                    Pool(
                        v6 = false,
                        v4First = if (size > 2) network + 1 else network,
                        v4Count = if (size > 2) size - 2 else size,
                        port = port,
                    ),
                )
            } else {
                // one pool per /24 line; wider ranges keep a random sample of 256 lines
                val count = 1L shl (24 - prefix)
                val subnets = if (count <= 256) {
                    (0L until count).toList()
                } else {
                    HashSet<Long>().apply {
                        while (size < 256) add(Random.nextLong(count))
                    }.sorted()
                }
                for (subnetOffset in subnets) {
                    val lastOctet = (subnetOffset shl 8) + network + if (capV4) 2 else 1
                    val poolCount = if (capV4) 253L else 254L
                    pools.add(Pool(v6 = false, v4First = lastOctet, v4Count = poolCount, port = port))
                }
            }
        }
        if (pools.size > MAX_POOLS) {
            // keep a random subset of the pools in their original order
            val kept = (pools.indices.toMutableList().apply { shuffle() }).take(MAX_POOLS).sorted()
            return ArrayList(kept.map { pools[it] })
        }
        return pools
    }

    /**
     * The listener is notified outside the lock, so a callback that reads liveState cannot block
     * on it.
     */
    private fun pushLog(text: String) {
        synchronized(lock) {
            live.pushLog(text)
        }
        notifyProgress()
    }

    /**
     * stage always records the text, which callers restore later, but an unchanged text returns
     * from inside the lock without notifying.
     */
    private fun setStage(text: String) {
        stage = text
        synchronized(lock) {
            if (live.stage == text) return
            live.stage = text
        }
        notifyProgress()
    }

    private fun setTested(tested: Long, total: Long) {
        synchronized(lock) {
            live.tested = tested
            live.total = total
        }
        notifyProgress()
    }

    private fun notifyProgress() {
        hooks.progress()
    }

    private fun elapsedMs() = now() - clockStartMs

    private fun budgetLeftMs() = BUDGET_MS - elapsedMs()

    /**
     * Held to 0 to 89 while running, so 90 only appears once finishRun freezes the value; 95,000
     * ms elapsed shows 89.
     */
    private fun budgetCursor() = (elapsedMs() / 1000).coerceIn(0, BUDGET_SECONDS - 1)

    private fun plural(resId: Int, count: Int) = app.resources.getQuantityString(resId, count, count)

    private fun str(resId: Int) = app.getString(resId)

    companion object {
        const val BUDGET_SECONDS = 90L
        private const val BUDGET_MS = BUDGET_SECONDS * 1000
        // The slow pass starts only with at least this much budget left.
        private const val SLOW_MIN_MS = 20_000L
        // In the slow pass, the extra-port sweep needs this much budget left.
        private const val SLOW_FALLBACK_MIN_MS = 30_000L
        private const val SPAWN_INTERVAL_MS = 2
        private const val TICK_MS = 500L
        private const val ATTEMPTS = 3
        private const val HANDSHAKE_TIMEOUT_MS = 1_000
        private const val SLOW_HANDSHAKE_TIMEOUT_MS = 3_000
        private const val SLOW_MASQUE_HANDSHAKE_TIMEOUT_MS = 4_000
        private const val DISCOVERY_ATTEMPTS = 1
        private const val SLOW_ATTEMPTS = 2
        private const val DATA_TIMEOUT_MS = 3_000
        private const val SLOW_DATA_TIMEOUT_MS = 8_000
        private const val NETWORK_CHECK_TIMEOUT_MS = 3_000
        // a passed network check vouches for the link for this long
        private const val NETWORK_REUSE_MS = 10_000L
        private const val MAX_POOLS = 256
        private const val CONCURRENCY = 32
        private const val MASQUE_CONCURRENCY = 16
        private const val SLOW_MASQUE_CONCURRENCY = 8
        private const val CHUNK = CONCURRENCY
        private const val MASQUE_DEFAULT_PORT = 443
        private const val PER_PREFIX = 16
        private const val STOP_AFTER = 5
        private const val QUIET_MS = 10_000L
        private const val DATA_BATCH = 4
        private const val FAST_PASS_MS = 40_000L
        private const val FAST_DATA_FAILURES = 8
        // how many of the earlier candidates the slow pass re-checks
        private const val SLOW_RECHECK = 8
        private const val DISCOVERY_CONCURRENCY = 48
        private const val DISCOVERY_ADDRESSES = 12
        private const val SLOW_DISCOVERY_ADDRESSES = 6
        private const val SLOW_MASQUE_DISCOVERY_ADDRESSES = 2
        // hosts probed on the extra wireguard ports
        private const val FALLBACK_ADDRESSES = 4

        // public resolvers on port 443 for the network check
        private val NETWORK_CHECK_TARGETS = listOf(
            "1.1.1.1:443",
            "8.8.8.8:443",
            "9.9.9.9:443",
            "223.5.5.5:443",
            "77.88.8.8:443",
        )
        // ipv6 counterparts, probed before dropping the v6 pools
        private val NETWORK_CHECK_TARGETS_V6 = listOf(
            "[2606:4700:4700::1111]:443",
            "[2001:4860:4860::8888]:443",
            "[2620:fe::fe]:443",
        )

        private val sessionCounter = AtomicInteger()

        private fun isStopped(error: String) = error.contains("scan stopped")

        // the test ended before this result was measured
        private fun isAborted(error: String) =
            error.contains("test aborted") || error.contains("context canceled")

        // Monotonic and counting deep sleep, so wall clock changes cannot distort elapsedMs.
        private fun now() = SystemClock.elapsedRealtime()

        private fun sleep(ms: Long) {
            try {
                Thread.sleep(ms)
            } catch (e: InterruptedException) {
                // the tick loop checks its stop flag
            }
        }

        // packet loss percentage, -1 when nothing was sent
        private fun lossPct(candidate: Candidate): Int =
            if (candidate.sent <= 0) -1
            else (maxOf(0, candidate.sent - candidate.answered) * 100.0 / candidate.sent).roundToInt()

        // loss first, handshake latency second; unknown loss counts as 0,
        // unknown latency sorts last
        private fun better(left: Candidate, right: Candidate): Boolean {
            val leftLoss = maxOf(lossPct(left), 0)
            val rightLoss = maxOf(lossPct(right), 0)
            if (leftLoss != rightLoss) return leftLoss < rightLoss
            val leftLatency = if (left.handshakeMs > 0) left.handshakeMs else Int.MAX_VALUE
            val rightLatency = if (right.handshakeMs > 0) right.handshakeMs else Int.MAX_VALUE
            return leftLatency < rightLatency
        }

        // When neither side is better, the comparator returns 0, so sortWith keeps their existing
        // order.
        private val BETTER = Comparator<Candidate> { left, right ->
            when {
                better(left, right) -> -1
                better(right, left) -> 1
                else -> 0
            }
        }

        // copy of the profile with its own outbound instance
        private fun copyOf(entity: ProxyEntity): ProxyEntity? {
            val outbound = OutboundFactory.newByType(entity.type)
            if (!outbound.invalid && outbound.parseFromJson(entity.outbound.exportToJson().copy())) {
                return ProxyEntity(id = entity.id, groupId = entity.groupId).putOutbound(outbound)
            }
            return null
        }

        private fun probeJsonOf(entity: ProxyEntity): String {
            val endpoint = ScanProfiles.warpProbeEndpoint(entity.outbound)
            if (endpoint.ok && endpoint.json.isNotEmpty()) return endpoint.json.toCompact()
            return ""
        }

        // Empty unless the text normalizes to a single-host CIDR; the returned string has the
        // prefix cut off.
        private fun host(address: String): String {
            val spec = IpListParse.normalizeCidr(address.trim())
            if (spec.isEmpty() || !IpListParse.isHostCidr(spec)) return ""
            return spec.substringBefore('/')
        }

        // Only an IPv6 address contains a colon, since host() has already stripped ports.
        private fun isIpv6(address: String) = address.contains(':')

        // Only three uppercase letters count as a colo; anything else leaves the node empty.
        private fun nodeOf(colo: String): String =
            colo.takeIf { it.length == 3 && it.all { c -> c in 'A'..'Z' } }.orEmpty()

        // The inverse of v4ToLong: 3,221,225,994 formats as 192.0.2.10.
        private fun formatV4(value: Long): String =
            "${(value ushr 24) and 0xFF}.${(value ushr 16) and 0xFF}.${(value ushr 8) and 0xFF}.${value and 0xFF}"

        // Writes eight uncompressed hex groups, then lets IpListParse normalize them, keeping the
        // raw text if normalization returns empty.
        private fun formatV6(bytes: ByteArray): String =
            (0 until 8).joinToString(":") { i ->
                Integer.toHexString(((bytes[i * 2].toInt() and 0xFF) shl 8) or (bytes[i * 2 + 1].toInt() and 0xFF))
            }.let { IpListParse.normalizeCidr(it).ifEmpty { it } }

        // A negative handshake time is reported as 0, while a loss of -1 is kept to mark that
        // nothing was sent.
        private fun hitOf(candidate: Candidate) = WarpHit(
            IpListEntry(
                candidate.address,
                candidate.port,
                maxOf(candidate.handshakeMs, 0),
                lossPct(candidate),
            ),
            candidate.node,
        )

        // Parses a normalized literal into 4 or 16 bytes plus a prefix, returning null on a parse
        // failure or a prefix outside 0 to the address width.
        private fun parseSubnet(text: String): Pair<ByteArray, Int>? {
            val spec = IpListParse.normalizeCidr(text).ifEmpty { return null }
            val slash = spec.indexOf('/')
            val bytes = try {
                InetAddress.getByName(if (slash < 0) spec else spec.substring(0, slash)).address
            } catch (e: Exception) {
                return null
            }
            val maxBits = bytes.size * 8
            val prefix = if (slash < 0) maxBits else spec.substring(slash + 1).toIntOrNull() ?: return null
            if (prefix !in 0..maxBits) return null
            return bytes to prefix
        }

        // Example with prefix 60: byte 7 keeps 0xF0, bytes 8 to 15 become 0, and the earlier bytes
        // stay unchanged.
        private fun maskV6(bytes: ByteArray, prefix: Int): ByteArray {
            val masked = bytes.copyOf()
            for (i in 0 until 16) {
                val bitsInByte = (prefix - i * 8).coerceIn(0, 8)
                val keep = (0xFF shl (8 - bitsInByte)) and 0xFF
                masked[i] = (masked[i].toInt() and keep).toByte()
            }
            return masked
        }
    }
}
