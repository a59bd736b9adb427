package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.route.RouteDns

internal class RouteProfileActivityDnsHolderLambda7(
    private val classId: Int,
) : (RouteDns, Boolean) -> Any? {
    override fun invoke(p1: RouteDns, p2: Boolean): Any? {
        // classId 0 to 3 pick their own action; any other value, negatives included, falls through
        // to dnsAction4.
        when (classId) {
            0 -> return RouteProfileActivity.DnsHolder.dnsAction0(p1, p2)
            1 -> return RouteProfileActivity.DnsHolder.dnsAction1(p1, p2)
            2 -> return RouteProfileActivity.DnsHolder.dnsAction2(p1, p2)
            3 -> return RouteProfileActivity.DnsHolder.dnsAction3(p1, p2)
            else -> return RouteProfileActivity.DnsHolder.dnsAction4(p1, p2)
        }
    }
}
