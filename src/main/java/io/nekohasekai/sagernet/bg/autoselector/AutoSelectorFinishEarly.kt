/*
 * Guards an early rebuild of a live connection, then records the profile in the shared runtime
 * state under its lock before stopping the runner.
 */
package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs

/**
 * Restarts the still connected service with the full ranking, unless another check is pending.
 */
internal object AutoSelectorFinishEarly {

    suspend fun run(service: BaseService.Interface, proxy: ProxyInstance, profileId: Long) {
        // This is an identity check, not equality: a different proxy instance, even an equal one,
        // or any state but Connected ends the call.
        if (service.data.proxy !== proxy || service.data.state != BaseService.State.Connected) return
        if (DataStore.selectedProxy != profileId) return
        if (synchronized(AutoSelectorRuntime.lock) { AutoSelectorRuntime.pending != null }) return
        Logs.i(
            "[Auto selector] Every profile is measured and the best ones changed \u2014 rebuilding with the full ranking.",
        )
        // This is set before stopRunner, so the profile is already recorded when the runner stops.
        synchronized(AutoSelectorRuntime.lock) { AutoSelectorRuntime.rankedFor = profileId }
        service.stopRunner(true)
    }
}
