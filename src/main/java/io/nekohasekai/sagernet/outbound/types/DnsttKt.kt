/*
 * Holds the option lists and small helpers for DNS tunnel settings, exposed to Java through the
 * DnsttKt class.
 */
@file:JvmName("DnsttKt")

package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.json.JsonObject

// Choices offered for DNS tunnel settings.

val dnsttModes = listOf("dnstt", "vaydns")

val dnsttResolverStrategies = listOf("", "round_robin", "failover", "fanout")

val dnsttBackends = listOf("", "socks", "shadowsocks", "ssh")

val dnsttRecordTypes = listOf("", "txt", "null", "cname", "a", "aaaa", "mx", "ns", "srv", "caa")

fun dnsttDisplayType(type: String): String =
    if (type == "vaydns") "VayDNS" else "DNSTT"

// Formats a tunnel number for display.
fun dnsTunnelNumberText(value: Double): String =
    QtStrings.numberG(value)

/**
 * Accepts a Long within Int range or a whole Double within it, so 42.0 gives 42. A value of 2.5 or
 * 3e10, or one of another type, gives default.
 */
fun JsonObject.jsonIntOr(key: String, default: Int): Int = when (val value = this[key]) {
    is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else default
    is Double -> if (value == Math.rint(value) && value in -2147483648.0..2147483647.0) value.toInt() else default
    else -> default
}
