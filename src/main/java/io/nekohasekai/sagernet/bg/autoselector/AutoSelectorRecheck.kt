package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage

// Asks the core for a fresh check and wakes the monitor loop so the result is picked up right away.
internal suspend fun AutoSelectorRuntime.Run.recheck() {
    try {
        core.recheck()
    } catch (e: Exception) {
        Logs.w(e)
        AutoSelectorRuntime.post(app.getString(R.string.autosel_notice_recheck_failed, e.readableMessage))
        // A failed recheck sends no kick, so the monitor loop keeps its normal sampling pace.
        return
    }
    AutoSelectorRuntime.post(R.string.autosel_notice_rechecking)
    kick.trySend(Unit)
}
