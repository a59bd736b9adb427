package io.nekohasekai.sagernet.bg.autoselector

import kotlinx.coroutines.CoroutineScope

internal fun onGroupChangedRebuild(running: AutoSelectorRuntime.Run): suspend CoroutineScope.() -> Unit = {
    // Only rebuilds when this exact build is still the one running.
    if (AutoSelectorRuntime.current() === running) {
        // A null stale list is passed, as in the exhausted rebuild path.
        AutoSelectorRuntime.rebuild(running, stale = null)
    }
}
