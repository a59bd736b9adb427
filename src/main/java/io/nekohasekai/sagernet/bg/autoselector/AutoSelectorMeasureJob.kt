/*
 * Holds one measurement's service, name, token and selector id. run replaces the shared Measuring
 * record under the runtime lock, then publishes it, then retitles the notification.
 */
package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.ktx.app

/**
 * Records the selection being measured, publishes it and shows it in the service notification.
 */
internal class AutoSelectorMeasureJob(
    private val service: BaseService.Interface,
    private val name: String,
    private val token: Any,
    private val selectorId: Long,
) {
    suspend fun run(candidates: Int) {
        synchronized(AutoSelectorRuntime.lock) {
            AutoSelectorRuntime.measuring = AutoSelectorRuntime.Measuring(
                token, selectorId, name, candidates,
            )
        }
        AutoSelectorRuntime.publish()
        // This step is skipped when the service has no notification. The title is built from the
        // name and the candidate count.
        service.data.notification?.postNotificationTitle(
            app.getString(R.string.autosel_notification_measuring, name, candidates),
        )
    }
}
