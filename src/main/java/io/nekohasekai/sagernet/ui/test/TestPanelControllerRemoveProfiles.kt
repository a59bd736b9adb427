/*
 * Deletes a batch of profiles, reports the deleted ones to the test session, then shows a snackbar
 * with the deleted count, using a different message if the running profile was kept.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.snackbar

internal suspend fun TestPanelController.deleteProfiles(ids: List<Long>) {
    val runningId = ProfileManager.runningProfileId()
    val result = ProfileManager.batchDeleteProfiles(ids)
    TestSessionClient.markRemoved(result.deleted)
    // A running id of zero or less counts as no running profile, so the kept message is not shown.
    val keptRunning = runningId > 0 && result.kept.contains(runningId)
    onMainDispatcher {
        if (!fragment.isAdded) return@onMainDispatcher
        val msg =
            if (keptRunning) context.getString(R.string.test_panel_removed_kept, result.deleted.size)
            else context.getString(R.string.test_panel_removed, result.deleted.size)
        fragment.snackbar(msg).show()
    }
}
