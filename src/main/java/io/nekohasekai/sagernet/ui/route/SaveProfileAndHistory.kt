/*
 * Stores a route profile and returns the id from RouteManager.save. When both DNS settings objects
 * are present, it adds each remote or direct server that differs from the opened value to its own
 * history. If either is null, no history is written.
 */
package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.database.DnsServerHistory
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.route.RouteDns
import io.nekohasekai.sagernet.route.RouteProfile

internal fun saveProfileAndHistory(
    toSave: RouteProfile,
    storedDns: RouteDns?,
    opened: RouteDns?,
): Long {
    val result = RouteManager.save(toSave)
    // Remember DNS servers that were changed since the editor was opened
    if (storedDns != null && opened != null) {
        if (storedDns.remoteDns != opened.remoteDns) {
            DnsServerHistory.rememberRemote(storedDns.remoteDns)
        }
        if (storedDns.directDns != opened.directDns) {
            DnsServerHistory.rememberDirect(storedDns.directDns)
        }
    }
    return result
}
