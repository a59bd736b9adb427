/*
 * Deletes every profile listed as a member of the group in one batch call, then shows a notice on
 * the main thread only when the batch reports kept profiles.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteGroupMembers(
    group: ProxyGroup,
    fragment: GroupFragment,
) {
    val outcome = ProfileManager.batchDeleteProfiles(ProfileManager.memberIds(group.id))
    if (outcome.kept.isNotEmpty()) {
        withContext(Dispatchers.Main) { showRunningProfileKept(fragment) }
    }
}
