package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.vtr

// QUIC receive-window keys whose values are memory sizes.
internal val QUIC_RECEIVE_WINDOWS = listOf(
    "stream_receive_window",
    "connection_receive_window",
)

// A plain non-negative decimal becomes a Long; anything else is passed through as the string.
internal fun memoryBytesJson(s: String) =
    s.toLongOrNull()?.takeIf { s.all { ch -> ch in '0'..'9' } } ?: s

// Numeric values are rendered as their integer text when they are whole and non-negative,
// otherwise a warning is reported and "" is returned; other values are read as strings.
internal fun JsonObject.memoryBytesText(key: String) =
    if (this[key] is Long || this[key] is Double) {
        // A Long is kept unchanged, so a negative Long also ends in the warning. A Double must be
        // whole, non-negative and below Long.MAX_VALUE, so 1048576.0 gives "1048576" and 1.5 gives
        // -1.
        val n = (this[key] as? Long)
            ?: (this[key] as? Double)?.takeIf { it == kotlin.math.round(it) && it >= 0 && it < Long.MAX_VALUE.toDouble() }?.toLong()
            ?: -1
        if (n >= 0) n.toString() else { ParseDiag.warn(key, vtr(R.string.validation_quic_receive_window)); "" }
    } else string(key)

/**
 * QUIC tuning of an outbound (Hysteria, TUIC, QUIC transports). Unset values take the global
 * presets of the [BuildContext] when built.
 */
class QuicFields {
    var idle_timeout = ""
    var keep_alive_period = ""
    var stream_receive_window = ""
    var connection_receive_window = ""
    var max_concurrent_streams = 0
    var initial_packet_size = 0
    var disable_path_mtu_discovery = false
    var disable_path_mtu_discovery_unspecified = true

    fun parseFromJson(obj: JsonObject) {
        if (obj.contains("idle_timeout")) idle_timeout = obj.string("idle_timeout")
        if (obj.contains("keep_alive_period")) keep_alive_period = obj.string("keep_alive_period")
        for (key in QUIC_RECEIVE_WINDOWS) if (obj.contains(key)) {
            val text = obj.memoryBytesText(key)
            if (key == "stream_receive_window") stream_receive_window = text else connection_receive_window = text
        }
        if (obj.contains("max_concurrent_streams")) max_concurrent_streams = obj.int("max_concurrent_streams")
        if (obj.contains("initial_packet_size")) initial_packet_size = obj.int("initial_packet_size")
        if (obj.contains("disable_path_mtu_discovery")) {
            disable_path_mtu_discovery_unspecified = false
            disable_path_mtu_discovery = obj.bool("disable_path_mtu_discovery")
        }
    }

    fun exportToJson(): JsonObject {
        val o = JsonObject()
        if (idle_timeout.isNotEmpty()) o["idle_timeout"] = idle_timeout
        if (keep_alive_period.isNotEmpty()) o["keep_alive_period"] = keep_alive_period
        if (stream_receive_window.isNotEmpty()) o["stream_receive_window"] = memoryBytesJson(stream_receive_window)
        if (connection_receive_window.isNotEmpty()) o["connection_receive_window"] = memoryBytesJson(connection_receive_window)
        if (max_concurrent_streams > 0) o["max_concurrent_streams"] = max_concurrent_streams
        if (initial_packet_size > 0) o["initial_packet_size"] = initial_packet_size
        if (!disable_path_mtu_discovery_unspecified) o["disable_path_mtu_discovery"] = disable_path_mtu_discovery
        return o
    }

    /** The stored values, with the global QUIC presets filling what is unset. */
    fun build(context: BuildContext): JsonObject {
        val o = exportToJson()
        if (initial_packet_size <= 0 && context.quicInitialPacketSize > 0) o["initial_packet_size"] = context.quicInitialPacketSize
        val disable = if (disable_path_mtu_discovery_unspecified) context.quicDisablePathMtuDiscovery else disable_path_mtu_discovery
        if (disable) o["disable_path_mtu_discovery"] = true else o.remove("disable_path_mtu_discovery")
        return o
    }

    fun validate(issues: MutableList<Issue>) {
        val size = initial_packet_size.toString()
        addIssue(issues, Severity.Error, "quic.initial_packet_size", QuicChecks.quicInitialPacketSize(size), size)
    }
}
