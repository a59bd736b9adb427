package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

/**
 * Deletes the given profiles one after another.
 */
internal suspend fun ProfileListAdapter.deleteProfiles(profiles: List<ProxyEntity>) {
    // Not atomic: if one deletion throws, earlier profiles stay deleted.
    profiles.forEach { ProfileManager.deleteProfile(it.groupId, it.id) }
}
