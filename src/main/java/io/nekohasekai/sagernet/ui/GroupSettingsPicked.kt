/*
 * Returns the profile with the picked id paired with its label, or null when no profile has that
 * id.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

internal fun GroupSettingsActivity.pickedProfile(id: Long): Pair<ProxyEntity, String?>? {
    val profile = ProfileManager.getProfile(id) ?: return null
    return profile to proxyLabel(id)
}
