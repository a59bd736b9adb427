package io.nekohasekai.sagernet.outbound.config

/**
 * bridge 入站配置。[needed] 门控是否生成；[port] = 监听端口（默认 -1）；[auth] = 认证串；
 * [host] = 监听地址（默认 127.0.0.1）。
 */
class BridgeConfig(
    val needed: Boolean = false,
    val port: Int = -1,
    val auth: String = "",
    val host: String = "127.0.0.1",
)
