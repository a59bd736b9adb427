/*
 * Per-outbound URL test outcome: latency, error text and optional colo.
 */
package io.nekohasekai.sagernet.bg.scan

class ScanUrlResult(
    val outboundTag: String,
    val latencyMs: Int,
    val error: String,
    val colo: String = "",
)
