package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.ProfileManager

/** Loads the profiles of one requested batch of ids. */
internal suspend fun loadRows(batch: List<Long>) = ProfileManager.getProfiles(batch)
