/*
 * Runs on the main thread after RemoveUnavailable and deletes the surviving profiles. It either
 * deletes at once when confirmation is skipped, or first asks the user in a dialog. The dialog's
 * title and name list count every profile, even though at most ten names are passed in.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.confirmAction
import io.nekohasekai.sagernet.ktx.nameList
import kotlinx.coroutines.CoroutineScope

internal class RemoveUnavailableConfirm(
    private val controller: TestPanelController,
    private val skipConfirmation: Boolean,
    private val existingIds: List<Long>,
    private val existing: List<ProxyEntity>,
    private val names: List<String>,
    private val warning: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // By the time this runs the fragment may have been detached, and then nothing is deleted.
        if (!controller.fragment.isAdded) return
        if (skipConfirmation) {
            controller.deleteProfiles(existingIds)
            return
        }
        val context = controller.context
        // The plural count and the total both use existing.size. The warning text is appended
        // after the name list, and it is empty when confirmation is skipped.
        confirmAction(
            context,
            controller.context.resources.getQuantityString(
                R.plurals.confirm_remove_unavailable,
                existing.size,
                existing.size,
            ),
            controller.context.nameList(names, total = existing.size) + warning,
            R.string.delete,
        ) {
            controller.deleteProfiles(existingIds)
        }
    }
}
