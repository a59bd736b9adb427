package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProfileName
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase

/**
 * Loads the group and its profile names. If the saved pin order doesn't match the head of the
 * fetched names, the pins are normalized and both are fetched again. Then loads the profiles
 * for [known], or for the first rows around [selected] when nothing is known yet.
 */
internal suspend fun reloadProfiles(
    adapter: ProfileListAdapter,
    known: List<Long>?,
    selected: Long
): Triple<ProxyGroup?, List<ProfileName>, List<ProxyEntity>> {
    var group = GroupRepo.get(adapter.groupId)
    var names = SagerDatabase.proxyDao.getNamesByGroup(adapter.groupId)
    val pins = group?.pinned.orEmpty()
    // The pins must be the first ids of names, in the same order. A pin past the end of the names
    // also counts as out of order.
    val outOfOrder = pins.indices.any { index ->
        index >= names.size || names[index].id != pins[index]
    }
    // Refetches only when normalizePins reports true, so a failed normalize keeps the first read.
    if (outOfOrder && ProfileManager.normalizePins(adapter.groupId)) {
        group = GroupRepo.get(adapter.groupId)
        names = SagerDatabase.proxyDao.getNamesByGroup(adapter.groupId)
    }
    // Known ids take precedence over the rows around selected.
    val fetchIds = known ?: adapter.firstRows(group, names, selected)
    return Triple(group, names, ProfileManager.getProfiles(fetchIds))
}
