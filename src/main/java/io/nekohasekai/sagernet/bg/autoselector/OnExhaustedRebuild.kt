package io.nekohasekai.sagernet.bg.autoselector

import kotlinx.coroutines.CoroutineScope

/**
 * Rebuilds with no stale list, but only while run is still current.
 */
internal fun onExhaustedRebuild(
    run: AutoSelectorRuntime.Run,
): suspend CoroutineScope.() -> Unit = {
    // A rebuild that lost the race against a newer run must not take that run down.
    if (AutoSelectorRuntime.current() === run) {
        AutoSelectorRuntime.rebuild(run, stale = null)
    }
}
