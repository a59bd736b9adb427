package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.route.RouteDns

internal class RouteProfileActivityDnsChange : (RouteDns) -> Any? {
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
        // classId is set by the constructor used: the String form calls withServers and the
        // function form withSwitch, which is what makes the value casts valid.
        when (classId) {
            0 -> {
                val s = value as String
                return RouteProfileActivity.DnsHolder.withServers(flag, s, p1)
            }
            else -> return RouteProfileActivity.DnsHolder.withSwitch(value as (RouteDns, Boolean) -> Any?, flag, p1)
        }
    }
}
