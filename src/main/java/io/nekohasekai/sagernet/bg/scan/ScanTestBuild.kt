package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.outbound.config.GeneratedConfig

/**
 * Outbound build used for a scan run: an error or the generated config.
 *
 * [tagToTarget] maps each emitted outbound tag back to the index of the target
 * it represents; [unsupported] lists target indexes that could not be built.
 */
class ScanTestBuild(
    val error: String,
    val build: GeneratedConfig? = null,
    val tagToTarget: Map<String, Int> = emptyMap(),
    val unsupported: List<Int> = emptyList()
)
