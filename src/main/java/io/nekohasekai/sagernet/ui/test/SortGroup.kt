/*
 * Sorts a group's profiles in the background, then reports the outcome on the main thread through
 * SortResult. Sorting is by latency, or else by upload or download speed test result.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.GroupSortAction
import io.nekohasekai.sagernet.database.GroupSortMethod
import io.nekohasekai.sagernet.database.TestBy
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ui.profiles.GroupFields
import kotlinx.coroutines.CoroutineScope

internal class SortGroup(
    private val bySpeed: Boolean,
    private val groupId: Long,
    private val upload: Boolean,
    private val controller: TestPanelController,
    private val fastest: Long?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val sorted = if (!bySpeed) {
            GroupSort.sortProfiles(groupId, GroupSortAction(GroupSortMethod.BY_LATENCY))
        } else {
            // Stores which speed metric the group sorts by before sorting, so the sort reads the
            // chosen direction.
            GroupFields.update(groupId) {
                testSortBy = if (upload) TestBy.UL_SPEED.value else TestBy.DL_SPEED.value
            }
            GroupSort.sortProfiles(groupId, GroupSortAction(GroupSortMethod.BY_TEST_RESULT, true))
        }
        // The sortProfiles result is forwarded as is, together with fastest, for the main thread
        // to report.
        onMainDispatcher(SortResult(controller, sorted, fastest, groupId))
    }
}
