package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.route.RouteDns

/** The DNS the routing uses: the global settings, or the current route profile's own DNS. */
object RouteDnsSettings {

    /** The global DNS: the remote and direct servers of the settings page, the rest at their defaults. */
    @JvmStatic
    fun global(): RouteDns {
        val default = RouteDns()
        val store = DataStore.configurationStore
        return default.copy(
            remoteDns = store.getString("remoteDns")?.trim()?.takeIf { it.isNotEmpty() } ?: default.remoteDns,
            directDns = store.getString("directDns")?.trim()?.takeIf { it.isNotEmpty() } ?: default.directDns,
        )
    }

    /** The current route profile's own DNS with true when it has one, else the global DNS with false. */
    @JvmStatic
    fun current(): Pair<RouteDns, Boolean> {
        val profile = RouteManager.current()
        val own = profile.dns
        return if (profile.custom_dns && own != null) own to true else global() to false
    }
}
