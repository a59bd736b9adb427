/*
 * Rebuilds the run with the given stale member ids, but only while that exact run is still
 * current.
 */
package io.nekohasekai.sagernet.bg.autoselector

import kotlinx.coroutines.CoroutineScope

internal fun onExhaustedRebuildStale(
    run: AutoSelectorRuntime.Run,
    stale: List<Long>,
): suspend CoroutineScope.() -> Unit = {
    if (AutoSelectorRuntime.current() === run) {
        AutoSelectorRuntime.rebuild(run, stale)
    }
}
