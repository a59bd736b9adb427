package io.nekohasekai.sagernet.bg.autoselector

import kotlinx.coroutines.CompletableDeferred

/**
 * The measurer's completion leg. The token is stopped before ready is signalled.
 */
internal fun measureReady(token: Any, ready: CompletableDeferred<Unit>): suspend () -> Unit = {
    AutoSelectorRuntime.stopMeasuring(token)
    ready.complete(Unit)
}
