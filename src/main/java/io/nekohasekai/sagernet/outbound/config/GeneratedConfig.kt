package io.nekohasekai.sagernet.outbound.config

/**
 * A built core config ([coreConfig], JSON) with what the app needs to read it back: the outbound
 * tags, their display names, the profile behind each tag and the origin of each route rule. An
 * [error] that is not empty means nothing could be built.
 */
class GeneratedConfig(
    @JvmField val coreConfig: String = "",
    @JvmField val error: String = "",
    @JvmField val outboundTags: List<String> = emptyList(),
    @JvmField val outboundNames: Map<String, String> = emptyMap(),
    @JvmField val tagToProfileId: Map<String, Long> = emptyMap(),
    @JvmField val routeRuleOrigins: List<RouteRuleOrigin> = emptyList(),
    @JvmField val skipped: Map<Long, String> = emptyMap(),
    @JvmField val xrayConfig: String? = null,
    @JvmField val xrayFullConfigs: List<String> = emptyList(),
) {
    val ok: Boolean get() = error.isEmpty()
}
