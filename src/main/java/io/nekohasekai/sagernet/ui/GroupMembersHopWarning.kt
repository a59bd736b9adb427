/*
 * Looks up the group's member ids and returns whatever GroupRepo.hopWarning computes from them.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup

suspend fun groupMembersHopWarning(
    group: ProxyGroup,
) = GroupRepo.hopWarning(ProfileManager.memberIds(group.id))
