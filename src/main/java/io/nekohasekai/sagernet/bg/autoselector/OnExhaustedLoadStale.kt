package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.outbound.types.AutoSelector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loading runs on the caller's dispatcher; only the check and rebuild switch to main.
 */
internal fun onExhaustedLoadStale(run: AutoSelectorRuntime.Run): suspend CoroutineScope.() -> Unit = {
    // Prefer the stored last build; fall back to the running build's members.
    val stale = (AutoSelectorProfiles.load(run.build.selectorId) as AutoSelector?)
        ?.lastBuilt ?: run.build.memberIds
    withContext(Dispatchers.Main) {
        onExhaustedRebuildStale(run, stale)()
    }
}
