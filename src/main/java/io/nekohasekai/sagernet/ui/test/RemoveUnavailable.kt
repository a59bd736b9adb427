/*
 * Finds which candidate profile ids still exist, reports the vanished ones to the test session as
 * removed, and passes the rest to a main-thread confirmation step. Surviving profiles keep the
 * candidate list's order.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import kotlinx.coroutines.CoroutineScope

internal class RemoveUnavailable(
    private val candidates: List<Long>,
    private val controller: TestPanelController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Maps each id to its place in the candidate list, e.g. [7, 3] gives {7: 0, 3: 1}; a
        // repeated id keeps its last index.
        val position = candidates.withIndex().associate { (index, id) -> id to index }
        val existing = ProfileManager.getProfiles(candidates).sortedWith(PositionComparator(position))
        val existingIds = existing.mapTo(ArrayList()) { it.id }
        val existingSet = existingIds.toHashSet()
        val missingIds = candidates.filterTo(ArrayList()) { it !in existingSet }
        if (missingIds.isNotEmpty()) TestSessionClient.markRemoved(missingIds)
        if (existing.isNotEmpty()) {
            val names = existing.take(10).map { it.displayName() }
            val skipConfirmation = DataStore.skipDeleteConfirmation
            // The hop warning is only computed when a dialog will actually be shown.
            val warning = if (skipConfirmation) "" else GroupRepo.hopWarning(existingIds)
            onMainDispatcher(RemoveUnavailableConfirm(controller, skipConfirmation, existingIds, existing, names, warning))
        }
    }
}
