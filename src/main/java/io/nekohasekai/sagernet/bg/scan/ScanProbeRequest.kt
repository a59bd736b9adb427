package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf

/**
 * One scan probe call: the session identity, the target spec, the cursor and
 * pacing, plus optional DNS and WARP options.
 */
class ScanProbeRequest(
    val sessionId: String,
    val spec: ScanTargetSpec,
    val cursor: Long = 0,
    val maxTargets: Int = 0,
    val concurrency: Int = 0,
    val spawnIntervalMs: Int = 0,
    val dns: ScanDnsOptions? = null,
    val warp: ScanWarpOptions? = null
) {
    /**
     * The dns and warp objects are always sent. A missing option is sent as enabled=false with
     * empty strings and zeros rather than leaving the key out.
     */
    fun toJson(): JsonObject = jsonObjectOf(
        "session_id" to sessionId,
        "spec" to spec.toJson(),
        "cursor" to cursor,
        "max_targets" to maxTargets,
        "concurrency" to concurrency,
        "spawn_interval_ms" to spawnIntervalMs,
        "dns" to jsonObjectOf(
            "enabled" to (dns != null),
            "protocol" to (dns?.protocol ?: ""),
            "config_json" to (dns?.configJson ?: "")
        ),
        "warp" to jsonObjectOf(
            "enabled" to (warp != null),
            "config_json" to (warp?.configJson ?: ""),
            "attempts" to (warp?.attempts ?: 0),
            "timeout_ms" to (warp?.timeoutMs ?: 0)
        )
    )
}
