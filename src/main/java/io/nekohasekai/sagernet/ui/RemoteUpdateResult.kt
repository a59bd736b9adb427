package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.group.RemoteRouteUpdater

/**
 * Updates a remote profile and returns the profile name together with the
 * updater's result, or null when the profile is gone.
 */
internal fun remoteUpdateResult(id: Long): Pair<String, String?>? {
    val profile = RouteManager.get(id) ?: return null
    // The name is read before update runs, so it is the pre-update name.
    return profile.name to RemoteRouteUpdater.update(profile)
}
