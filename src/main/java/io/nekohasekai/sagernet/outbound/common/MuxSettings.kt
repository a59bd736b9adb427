package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * Outbound multiplex settings, rendered by [build] as the `"multiplex"` JSON object.
 * [preset] takes the values from the mux fields of a [BuildContext].
 */
data class MuxSettings(
    val protocol: String = "",
    val by_connections: Boolean = false,
    val max_streams: Int = 0,
    val max_connections: Int = 0,
    val min_streams: Int = 0,
    val padding: Boolean = false,
    val brutal: Boolean = false,
    val brutal_up_mbps: Int = 0,
    val brutal_down_mbps: Int = 0,
) {
    /**
     * "enabled" is always written; zero, negative and empty fields are left out rather than
     * written as zero.
     */
    fun build(): JsonObject {
        val o = JsonObject()
        o["enabled"] = true
        if (protocol.isNotEmpty()) o["protocol"] = protocol
        // Only the active mode's limits are emitted: connection mode drops max_streams, stream
        // mode drops max_connections and min_streams.
        if (by_connections) {
            if (max_connections > 0) o["max_connections"] = max_connections
            if (min_streams > 0) o["min_streams"] = min_streams
        } else {
            if (max_streams > 0) o["max_streams"] = max_streams
        }
        if (padding) o["padding"] = true
        if (brutal) {
            // TCP Brutal block with the configured up/down bandwidth.
            val b = TcpBrutal()
            // The bandwidths are copied even when zero, because unlike the limits above they have
            // no positive check.
            b.enabled = true
            b.up_mbps = brutal_up_mbps
            b.down_mbps = brutal_down_mbps
            o["brutal"] = b.exportToJson()
        }
        return o
    }

    /**
     * preset matches the mode exactly against "max_connections", and any other value, including
     * empty, selects stream mode.
     */
    companion object {
        /**
         * Mux settings taken from the mux fields of [context]; the "max_connections" mode
         * selects connection-based limits.
         */
        @JvmStatic
        fun preset(context: BuildContext) = MuxSettings(
            protocol = context.muxProtocol,
            by_connections = context.muxMode == "max_connections",
            max_streams = context.muxConcurrency,
            max_connections = context.muxMaxConnections,
            min_streams = context.muxMinStreams,
            padding = context.muxPadding,
            brutal = context.muxBrutal,
            brutal_up_mbps = context.muxBrutalUpMbps,
            brutal_down_mbps = context.muxBrutalDownMbps,
        )
    }
}
