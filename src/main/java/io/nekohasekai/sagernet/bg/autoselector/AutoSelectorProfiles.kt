package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.test.ProbeResult
import io.nekohasekai.sagernet.bg.test.TestEngine
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.outbound.types.AutoSelector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The stored auto selector profiles: loading, saving and ranking their members by the URL test. */
object AutoSelectorProfiles {

    /** Held around every read-modify-write of a selector profile. */
    val writes = Mutex()

    fun load(id: Long): AutoSelector? = SagerDatabase.proxyDao.getById(id)?.outbound as? AutoSelector

    fun save(id: Long, selector: AutoSelector) {
        val entity = SagerDatabase.proxyDao.getById(id) ?: return
        SagerDatabase.proxyDao.updateProxy(entity.putOutbound(selector))
    }

    /** The ids of every auto selector profile. */
    fun ids(): List<Long> = SagerDatabase.proxyDao.getAll().filter { it.outbound is AutoSelector }.map { it.id }

    /** Those of [ids] whose profiles still exist. */
    fun existing(ids: List<Long>): Set<Long> = ids.filterTo(HashSet()) { SagerDatabase.proxyDao.getById(it) != null }

    /** [profile] itself when it is an auto selector (the one the service runs when it is selected), else null. */
    fun runningSelectorOf(profile: ProxyEntity?): ProxyEntity? = profile?.takeIf { it.outbound is AutoSelector }

    /** The selector id when [profile] is an auto selector, else null. */
    fun rankedSelectorOf(profile: ProxyEntity): Long? = profile.id.takeIf { profile.outbound is AutoSelector }

    /** A selector with no ranked pool yet must be measured before it can run. */
    fun needsRanking(id: Long?): Boolean = id != null && load(id)?.pool?.isEmpty() == true

    fun needsRankingOrRerank(id: Long): Boolean = needsRanking(id)

    /** The profiles of the selector's groups, auto selectors left out. */
    private fun candidates(selector: AutoSelector): List<Long> = selector.gids
        .flatMap { SagerDatabase.proxyDao.getIdsByGroup(it) }
        .filter { id -> SagerDatabase.proxyDao.getById(id)?.outbound.let { it != null && !it.invalid && it !is AutoSelector } }

    /**
     * URL-tests the candidates of selector [id] (only [stale] when given) and stores the answered
     * ones in [AutoSelector.pool], fastest first. True when the best ranked members changed.
     */
    suspend fun rank(
        id: Long,
        stale: Collection<Long>,
        progress: ((Any?) -> Unit)? = null,
        onReady: (suspend () -> Unit)? = null,
    ): Boolean {
        val selector = load(id) ?: return false
        val all = candidates(selector)
        val tested = if (stale.isEmpty()) all else all.filter { it in stale }
        val latencies = HashMap<Long, Int>()
        // The count first, then each result.
        progress?.invoke(tested.size)
        TestEngine.queueUrlTests(tested) { result ->
            (result as? ProbeResult)?.let { r -> latencies[r.id] = if (r.error.isEmpty()) r.latency else -1 }
            progress?.invoke(result)
        }
        val changed = writes.withLock {
            val current = load(id) ?: return@withLock false
            val before = current.pool.take(current.tier_count.coerceAtLeast(1))
            // Untested members keep their stored latency; failed ones leave the pool.
            val ranked = all.map { it to (latencies[it] ?: SagerDatabase.proxyDao.getById(it)?.latency ?: -1) }
                .filter { it.second > 0 }
                .sortedBy { it.second }
                .map { it.first }
            current.pool = ranked.toMutableList()
            save(id, current)
            before != ranked.take(before.size.coerceAtLeast(1))
        }
        // Ready once the ranking is stored, so a start that waits for it runs the new pool.
        onReady?.invoke()
        return changed
    }

    /**
     * Orders the pool of selector [id] again by the stored latencies, [stale] members that failed
     * their last test leaving it; the caller holds [writes]. True when the order changed.
     */
    fun rerank(id: Long, stale: Collection<Long>): Boolean {
        val selector = load(id) ?: return false
        val latency = selector.pool.associateWith { SagerDatabase.proxyDao.getById(it)?.latency ?: -1 }
        val ranked = selector.pool
            .filter { it !in stale || latency.getValue(it) > 0 }
            .sortedBy { latency.getValue(it).let { ms -> if (ms > 0) ms else Int.MAX_VALUE } }
        if (ranked == selector.pool) return false
        selector.pool = ranked.toMutableList()
        save(id, selector)
        return true
    }

    /**
     * Stores the health the core reports for the running [members] (tag to profile id) as their
     * profiles' test results: the average latency of a member whose last probe answered, a failure otherwise.
     */
    fun saveHealth(members: Map<String, Long>, health: List<AutoSelectorStatus.Member>) {
        for (member in health) {
            if (member.lastProbeMs <= 0L) continue
            val id = members[member.tag] ?: continue
            val entity = SagerDatabase.proxyDao.getById(id) ?: continue
            entity.latency = if (member.lastOkMs >= member.lastProbeMs && member.averageMs > 0) member.averageMs else -1
            entity.latencyAt = member.lastProbeMs
            SagerDatabase.proxyDao.updateProxy(entity)
        }
    }

    /**
     * Moves the members the selector last ran to the end of its pool, so the next build runs the
     * next candidates; the caller holds [writes]. False when there are no others to run.
     */
    fun demoteLastBuilt(id: Long): Boolean {
        val selector = load(id) ?: return false
        val others = selector.pool.filter { it !in selector.lastBuilt }
        if (others.isEmpty()) return false
        selector.pool = (others + selector.pool.filter { it in selector.lastBuilt }).toMutableList()
        save(id, selector)
        return true
    }
}
