package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Demotes the last built members under the write lock; if anything was demoted, the user is
 * notified and the run is rebuilt on the main thread.
 */
internal fun onExhaustedDemote(run: AutoSelectorRuntime.Run): suspend CoroutineScope.() -> Unit = {
    val demoted = AutoSelectorProfiles.writes.withLock {
        // Holding the write lock keeps demotion from interleaving with other profile writes.
        AutoSelectorProfiles.demoteLastBuilt(run.build.selectorId)
    }
    if (demoted) {
        Logs.w("[Auto selector] Every running profile stopped working through the hops in front of it — rebuilding with the next candidates.")
        AutoSelectorRuntime.post(R.string.autosel_notice_exhausted_upstream)
        // The current-run check and rebuild run on the main thread, after the lock is released.
        withContext(Dispatchers.Main) { onExhaustedRebuild(run)() }
    }
}
