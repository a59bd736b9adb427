/*
 * Adapts a number into a (RouteDns, Boolean) function: each call forwards both arguments to one
 * DnsHolder switch action, chosen by the classId fixed at construction, and returns whatever that
 * action returns.
 */
package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.route.RouteDns

internal class RouteProfileActivityDnsSwitch(
    private val classId: Int,
) : (RouteDns, Boolean) -> Any? {
    override fun invoke(p1: RouteDns, p2: Boolean): Any? {
        // classId 0 to 3 pick their own action; any other value, negatives included, falls through
        // to withDirectDnsDisableIpv6.
        when (classId) {
            0 -> return RouteProfileActivity.DnsHolder.withDnsRouting(p1, p2)
            1 -> return RouteProfileActivity.DnsHolder.withFakeDns(p1, p2)
            2 -> return RouteProfileActivity.DnsHolder.withFakeIpDisableIpv6(p1, p2)
            3 -> return RouteProfileActivity.DnsHolder.withRemoteDnsDisableIpv6(p1, p2)
            else -> return RouteProfileActivity.DnsHolder.withDirectDnsDisableIpv6(p1, p2)
        }
    }
}
