package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.ProfileManager

/**
 * Loads the given profiles from the database.
 */
internal suspend fun ProfileListAdapter.freshProfiles(loadedIds: List<Long>) = ProfileManager.getProfiles(loadedIds)
