package io.nekohasekai.sagernet.bg.proto

import io.dravotia.mobile.TestRequest
import io.nekohasekai.sagernet.outbound.config.GeneratedConfig

/** What the core needs of a built config to run it for a test: the configs and the tags to test. */
class CoreConfig(
    val coreConfig: String,
    val xrayConfig: String?,
    val xrayFullConfigs: List<String>,
    val outboundTags: List<String>,
) {
    companion object {
        fun from(config: GeneratedConfig) =
            CoreConfig(config.coreConfig, config.xrayConfig, config.xrayFullConfigs, config.outboundTags)
    }
}

/** Hands the config and its outbound tags to a core test request. */
fun CoreConfig.applyTo(request: TestRequest) {
    request.coreConfig = coreConfig
    request.needXray = xrayConfig != null
    xrayConfig?.let { request.xrayConfig = it }
    xrayFullConfigs.forEach { request.addXrayFullConfig(it) }
    outboundTags.forEach { request.addOutboundTag(it) }
}
