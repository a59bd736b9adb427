/*
 * Holds a full set of mux values, either taken from BuildContext by preset or merged by
 * XrayMultiplex.customSettings, and writes them out as an enabled mux JSON object.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonObject

data class XrayMuxSettings(
    val concurrency: Int = 8,           // 0: 不写入
    val max_connections: Int = 0,       // <=0: 不写入
    val xudp_concurrency: Int = 16,     // 0: 不写入
    val xudp_proxy_udp443: String = "reject",
) {

    companion object {

        @JvmStatic
        fun preset(context: BuildContext): XrayMuxSettings = XrayMuxSettings(
            concurrency = context.xrayMuxConcurrency,
            max_connections = context.xrayMuxMaxConnections,
            xudp_concurrency = context.xrayMuxXudpConcurrency,
            xudp_proxy_udp443 = context.xrayMuxXudpProxyUDP443,
        )
    }

    fun build(): JsonObject = JsonObject().also { json ->
        json["enabled"] = true
        // Example: values of 8, 0, 16 and "reject" yield enabled, concurrency 8, xudpConcurrency
        // 16 and xudpProxyUDP443 reject, with no maxConnections key.
        if (concurrency != 0) json["concurrency"] = concurrency
        if (max_connections > 0) json["maxConnections"] = max_connections
        if (xudp_concurrency != 0) json["xudpConcurrency"] = xudp_concurrency
        if (xudp_proxy_udp443.isNotEmpty()) json["xudpProxyUDP443"] = xudp_proxy_udp443
    }
}
