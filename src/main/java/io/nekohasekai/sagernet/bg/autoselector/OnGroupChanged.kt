package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs after subscription [gid] changed. Every auto-selector that includes [gid] drops pool and
 * live members whose profiles no longer exist and is saved if anything was removed.
 *
 * If the running selector lost live members, or runs any of the [disturbed] profiles, it is
 * rebuilt.
 *
 * Per-selector writes happen under [AutoSelectorProfiles.writes].
 */
suspend fun AutoSelectorBackend.onGroupChanged(disturbed: List<Long>, gid: Long) {
    // A hash set keeps the per-selector membership test cheap when many profiles were disturbed.
    val disturbedIds = disturbed.toHashSet()
    var runningAffected = false
    // Read once, so every selector in this pass is compared against the same running build.
    val run = AutoSelectorRuntime.current()
    for (id in AutoSelectorProfiles.ids()) {
        val outcome = AutoSelectorProfiles.writes.withLock {
            val selector = AutoSelectorProfiles.load(id) ?: return@withLock null
            if (!selector.gids.contains(gid)) {
                return@withLock null
            }
            // Pool and live members are checked in one lookup, so both lists see the same set of
            // existing profiles.
            val checked = selector.pool + selector.lastBuilt
            val found = AutoSelectorProfiles.existing(checked)

            var dirty = selector.pool.removeAll { it !in found }
            val deadLive = selector.lastBuilt.removeAll { it !in found }
            // Saves only when a removal actually happened; an unchanged selector is not rewritten.
            if (dirty || deadLive) {
                AutoSelectorProfiles.save(id, selector)
            }
            Pair(selector, deadLive)
        }
        // Null means the selector is gone or does not include this subscription.
        val (selector, deadLive) = outcome ?: continue
        if (run == null || run.build.selectorId != id) {
            continue
        }
        // Only the running selector can set the flag, and once set it stays set.
        runningAffected = runningAffected || deadLive || selector.lastBuilt.any(disturbedIds::contains)
    }
    if (!runningAffected || run == null) {
        return
    }
    Logs.i("[Auto selector] The subscription replaced profiles it was running on — rebuilding.")
    AutoSelectorRuntime.post(R.string.autosel_notice_subscription)
    // Passing null for stale leaves ranking up to needsRanking.
    withContext(Dispatchers.Main) { rebuild(run, null, run.proxy.profile.id, run.build.selectorId) }
}
