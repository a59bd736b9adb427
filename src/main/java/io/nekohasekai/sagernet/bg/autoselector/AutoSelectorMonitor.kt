package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.startMonitorLoop(run: AutoSelectorRuntime.Run) {
    // Null when there is no notification to watch: no screen signal then, so treat the interval as
    // screen-on and keep sampling at the short pace.
    val screenOn = run.service.data.notification?.screenOn
    if (screenOn != null) launch { collectScreenOn(screenOn, run) }
    while (isActive) {
        val sample = try {
            run.core.sample()
        } catch (e: Exception) {
            // A failed sample is logged and skipped; the loop keeps running.
            Logs.w(e); null
        }
        if (sample != null) AutoSelectorRuntime.onSample(run, sample)

        // Screen off slows sampling to every 10 s; otherwise it runs every 2 s.
        val interval = if (screenOn != null && !screenOn.value) 10_000L
        else 2_000L

        // A kick ends the wait early so the next sample runs at once.
        withTimeoutOrNull(interval) { run.awaitKick() }
    }
}
