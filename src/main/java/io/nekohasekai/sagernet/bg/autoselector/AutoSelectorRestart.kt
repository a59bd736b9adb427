/*
 * Measures members when the selector needs ranking, then calls proceed only if this caller wins
 * the claim and the service can still stop.
 */
package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.BaseService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restartSelector(
    service: BaseService.Interface, target: Long, selectorId: Long?, proceed: () -> Unit,
) {
    val needsMeasure = withContext(Dispatchers.IO) { needsRankingSafely(selectorId) }
    if (needsMeasure) AutoSelectorRuntime.measure(service, target, selectorId!!, emptyList())
    if (!AutoSelectorRuntime.claim()) return
    if (!service.data.state.canStop) return
    // rankedFor is written under the lock and only after both checks pass, so an abandoned restart
    // records nothing.
    if (needsMeasure) synchronized(AutoSelectorRuntime.lock) { AutoSelectorRuntime.rankedFor = target }
    proceed()
}
