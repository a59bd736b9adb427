/*
 * Holds one CIDR entry with an optional port, latency and loss, where loss defaults to -1.
 */
package io.nekohasekai.sagernet.scan

data class IpListEntry(
    val cidr: String,
    val port: Int = 0,
    val latencyMs: Int = 0,
    val lossPct: Int = -1,
)
