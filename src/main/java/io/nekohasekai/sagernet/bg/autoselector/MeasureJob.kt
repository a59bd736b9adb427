package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one measurement round over the selector's candidates. The sweep and the measuring
 * token are always released and ready is always completed; when ranking reports true,
 * the run is finished early.
 */
internal fun measureJob(
    selectorId: Long,
    stale: Collection<Long>,
    token: Any,
    ready: CompletableDeferred<Unit>,
    service: BaseService.Interface,
    profileId: Long,
): suspend CoroutineScope.() -> Unit = {
    var ranked = false
    try {
        // A missing selector and a blank display name both fall back to the generic title.
        val name = AutoSelectorProfiles.load(selectorId)?.displayName().orEmpty()
            .ifEmpty { app.getString(R.string.autosel_title) }
        ranked = AutoSelectorProfiles.rank(
            selectorId,
            stale,
            progress = measureProgress(service, name, token, selectorId),
            onReady = measureReady(token, ready),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends cancelled; the finally block still runs.
        throw e
    } catch (e: Exception) {
        Logs.w(e)
    } finally {
        // Repeats the onReady steps in case rank failed before calling it; completing ready again
        // has no effect.
        AutoSelectorRuntime.releaseSweep(token)
        AutoSelectorRuntime.stopMeasuring(token)
        ready.complete(Unit)
    }
    if (ranked) AutoSelectorRuntime.finishEarly(service, profileId, selectorId)
}
