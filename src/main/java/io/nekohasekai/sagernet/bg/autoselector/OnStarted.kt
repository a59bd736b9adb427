package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.outbound.config.AutoSelectorBuild
import io.dravotia.mobile.Instance
import kotlinx.coroutines.sync.withLock

/**
 * Continuation of [AutoSelectorBackend.onStarted]. Resolves display names, registers the run,
 * records the member list, and starts the monitors.
 */
suspend fun AutoSelectorBackend.onStarted(build: AutoSelectorBuild, service: BaseService.Interface, from: ProxyInstance, instance: Instance) {
        val profiles = ProfileManager.getProfiles(build.memberIds)
        val profilesById = profiles.associateBy { it.id }
        // Keys follow memberIds; a member whose profile is missing gets an empty name instead of
        // being dropped.
        val innerNames = build.memberIds.associateWith { profilesById[it]?.outbound?.displayName() ?: "" }

        // Falls back to the started profile's name when the selector has none.
        val adopted = AutoSelectorProfiles.writes.withLock {
            val selector = AutoSelectorProfiles.load(build.selectorId)
            val name = selector?.displayName() ?: ""
            var composite = name.ifEmpty { from.profile.displayName() }
            // Built before the ownership check, so a superseded start just discards it.
            val candidate = AutoSelectorRuntime.Run(service, from, build, AutoSelectorCore(instance, build.groupTag), composite, innerNames)
            // Only adopt the run if this proxy is still the one that was started.
            var current = false
            synchronized(AutoSelectorRuntime.lock) {
                // Identity comparison: a newer start with an equal proxy must still win.
                if (AutoSelectorRuntime.startedProxy === from) {
                    // The old monitor is cancelled before replacement so only one monitor runs.
                    AutoSelectorRuntime.run?.monitor?.cancel()
                    AutoSelectorRuntime.run = candidate
                    current = true
                }
            }
            if (current) {
                // Timestamps are stored in seconds.
                val now = System.currentTimeMillis() / 1000
                selector?.let { s ->
                    // Record what is actually running.
                    s.lastBuilt = ArrayList(build.memberIds)
                    s.lastBuiltAt = now
                    s.recordHistory(build.memberIds, innerNames, now)
                    AutoSelectorProfiles.save(build.selectorId, s)
                    Logs.i("[Auto selector] Running the best ${build.memberIds.size} of ${s.pool.size} ranked profiles.")
                }
            }
            if (current) candidate else null
        }
        // Another start replaced this one; nothing to publish.
        val run = adopted ?: return
        // Publishing and the monitor start happen after the write lock is released.
        AutoSelectorRuntime.publish()
        AutoSelectorRuntime.startMonitor(run)
}
