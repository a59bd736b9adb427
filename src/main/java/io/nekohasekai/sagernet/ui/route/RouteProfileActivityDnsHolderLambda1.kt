package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.route.RouteDns

internal class RouteProfileActivityDnsHolderLambda1 : (RouteDns) -> Any? {
    private val classId: Int
    private val flag: Boolean
    private val value: Any

    constructor(s: String, z: Boolean) {
        classId = 0
        flag = z
        value = s
    }

    constructor(function: (RouteDns, Boolean) -> Any?, z: Boolean) {
        classId = 1
        value = function
        flag = z
    }
    override fun invoke(p1: RouteDns): Any? {
        // classId is set by the constructor used: the String form calls dnsLookup0 and the
        // function form dnsLookup1, which is what makes the value casts valid.
        when (classId) {
            0 -> {
                val s = value as String
                return RouteProfileActivity.DnsHolder.dnsLookup0(flag, s, p1)
            }
            else -> return RouteProfileActivity.DnsHolder.dnsLookup1(value as (RouteDns, Boolean) -> Any?, flag, p1)
        }
    }
}
