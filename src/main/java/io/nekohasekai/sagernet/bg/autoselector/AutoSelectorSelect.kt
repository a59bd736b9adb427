/*
 * Saves the pinned member under the profile write lock, then tells the core to switch to it and
 * posts a notice for failure or for the new mode.
 */
package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import kotlinx.coroutines.sync.withLock

// Stores the pinned member in the selector profile, then switches the running core to it.
internal suspend fun AutoSelectorRuntime.Run.selectMember(tag: String, targetId: Long) {
    AutoSelectorProfiles.writes.withLock {
        val linked = AutoSelectorProfiles.load(build.selectorId) ?: return@withLock
        // An unchanged pin skips the save, but the core switch below still runs.
        if (linked.pinnedID == targetId) return@withLock
        linked.pinnedID = targetId
        AutoSelectorProfiles.save(build.selectorId, linked)
    }
    try {
        core.select(tag)
    } catch (e: Exception) {
        Logs.w(e)
        AutoSelectorRuntime.post(app.getString(R.string.autosel_notice_select_failed, e.readableMessage))
        return
    }
    // A negative target id means automatic selection rather than a pinned member.
    AutoSelectorRuntime.post(if (targetId < 0) R.string.autosel_notice_automatic else R.string.autosel_notice_pinned)
    kick.trySend(Unit)
}
