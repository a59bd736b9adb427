package io.nekohasekai.sagernet.bg.autoselector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rebuilds the running auto-selector [run] by restarting its runner.
 *
 * Upstream builds are never ranked. Otherwise a non-null [stale] always triggers a ranking of
 * selector [id] for profile [profileId]; without it, ranking runs only when
 * [AutoSelectorProfiles.needsRanking] says so (checked on [Dispatchers.IO], a failure counts as no).
 */
suspend fun AutoSelectorBackend.rebuild(run: AutoSelectorRuntime.Run, stale: Collection<Long>?, profileId: Long, id: Long) {
        // Short-circuits, so needsRanking is never queried for upstream builds or when stale is
        // given.
        val ranking = !run.build.upstream && (stale != null || withContext(Dispatchers.IO) {
            try {
                AutoSelectorProfiles.needsRanking(id)
            } catch (_: Throwable) {
                false
            }
        })
        if (ranking) {
            // A null stale is passed as an empty list.
            AutoSelectorRuntime.measure(run.service, profileId, id, stale ?: emptyList())
        }

        // If the claim fails, nothing is restarted, even after a ranking.
        if (!AutoSelectorRuntime.claim()) {
            return
        }
        // Only restart if this run is still the current one and the service can stop.
        val live = AutoSelectorRuntime.current()
        if (live !== run || !run.service.data.state.canStop) {
            return
        }
        if (ranking) {
            // Remember which profile the ranking was done for.
            synchronized(AutoSelectorRuntime.lock) { AutoSelectorRuntime.rankedFor = profileId }
        }
        run.service.stopRunner(true)
}
