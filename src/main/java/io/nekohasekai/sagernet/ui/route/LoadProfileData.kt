/*
 * Assembles the data the route profile editor starts from. It refreshes the model's catalog and
 * takes a stored, JSON-imported or new profile, then names its rules. It then gathers server
 * names, app labels, global DNS settings and DNS history into one Loaded value.
 */
package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RouteDnsSettings
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.route.RouteProfile

internal fun RouteProfileActivity.loadProfileData(
    id: Long,
    json: String?,
    remote: Boolean,
): RouteProfileActivity.Loaded? {
    model.catalog = RouteManager.catalog()
    val profile =
        when {
            // A positive id wins over json; if no profile is stored under that id, the function
            // returns null.
            id > 0L -> RouteManager.get(id)
            // A profile parsed from JSON is treated as a new, unsaved one
            json != null -> RouteJson.profileFromJson(json).apply { this.id = 0L }
            else -> RouteProfile().apply { is_remote = remote }
        } ?: return null
    nameRules(profile)
    return RouteProfileActivity.Loaded(
        profile = profile,
        serverNames = RouteServers.names(profile.rules.map { it.outbound_id }),
        appLabels = appLabels(labelledPackages(profile.rules)),
        dns = RouteDnsSettings.global(),
        dnsObject = DataStore.useDnsObject,
        remoteHistory = DataStore.remoteDnsHistory,
        directHistory = DataStore.directDnsHistory,
    )
}
