/*
 * Holds a profile's multiplex choice and the values it uses. Three flags encode the four states
 * that getMuxState reports and saveMuxState writes. build turns the state into the block sing-box
 * reads, taking either the profile's own values or the preset from BuildContext. parseFromJson and
 * exportToJson convert between the flags and stored JSON. An empty stored block means "follow the
 * global preset".
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * Visible only within this package; the names are lowercase and their order is fixed.
 */
internal val MUX_PROTOCOLS = listOf("smux", "yamux", "h2mux")

/**
 * The state number for the profile's own values; the other states are written as the bare numbers
 * 0, 1 and 2.
 */
const val MUX_CUSTOM = 3

/** TCP Brutal congestion control of a multiplexed connection. */
class TcpBrutal {
    var enabled = false
    var up_mbps = 0
    var down_mbps = 0

    fun exportToJson(): JsonObject {
        val o = JsonObject()
        o["enabled"] = enabled
        o["up_mbps"] = up_mbps
        o["down_mbps"] = down_mbps
        return o
    }

    fun parseFromJson(obj: JsonObject) {
        enabled = obj.bool("enabled")
        up_mbps = obj.int("up_mbps")
        down_mbps = obj.int("down_mbps")
    }
}

/**
 * The sing-box multiplex block. State 0 follows the global preset, 1 is on with the preset's
 * values, 2 is off, [MUX_CUSTOM] is on with the profile's own values.
 */
class Multiplex : MuxStateModel<MuxSettings> {
    /**
     * useDefault outranks enabled, and enabled outranks custom. The numeric and flag fields below
     * matter only in the custom state.
     */
    var useDefault = true
    var enabled = false
    var protocol = ""
    var mode = ""
    var max_connections = 0
    var min_streams = 0
    var max_streams = 0
    var padding = false
    var brutal = TcpBrutal()
    /**
     * Only saveMuxState and parseFromJson set this flag.
     */
    private var custom = false

    /**
     * The order of the checks decides the state: a profile that follows the default reports 0
     * whatever enabled holds.
     */
    override fun getMuxState(): Int = when {
        useDefault -> 0
        !enabled -> 2
        custom -> MUX_CUSTOM
        else -> 1
    }

    /**
     * For example, 3 sets all three flags true and 2 sets all three false. An unexpected value
     * such as 5 clears all three, so the state reads back as 2.
     */
    override fun saveMuxState(value: Int) {
        useDefault = value == 0
        enabled = value == 1 || value == MUX_CUSTOM
        custom = value == MUX_CUSTOM
    }

    /**
     * An empty protocol falls back to the global muxProtocol, and the mode string becomes the
     * by_connections flag.
     */
    override fun customSettings(ctx: BuildContext): MuxSettings = MuxSettings(
        protocol = protocol.ifEmpty { ctx.muxProtocol },
        by_connections = mode == "max_connections",
        max_streams = max_streams,
        max_connections = max_connections,
        min_streams = min_streams,
        padding = padding,
        brutal = brutal.enabled,
        brutal_up_mbps = brutal.up_mbps,
        brutal_down_mbps = brutal.down_mbps,
    )

    /**
     * Leaves the state flags unchanged and always writes one of the two mode names.
     */
    override fun setCustomSettings(value: MuxSettings) {
        protocol = value.protocol
        mode = if (value.by_connections) "max_connections" else "max_streams"
        max_streams = value.max_streams
        max_connections = value.max_connections
        min_streams = value.min_streams
        padding = value.padding
        brutal.enabled = value.brutal
        brutal.up_mbps = value.brutal_up_mbps
        brutal.down_mbps = value.brutal_down_mbps
    }

    /** The block sing-box reads; empty when multiplexing is off. */
    fun build(context: BuildContext): JsonObject {
        // With useDefault the global muxDefaultOn decides; otherwise enabled decides. For example,
        // useDefault with muxDefaultOn false gives an empty block.
        if (if (useDefault) !context.muxDefaultOn else !enabled) return JsonObject()
        // State 1 and a state-0 profile that the global setting turns on both use the preset.
        return (if (!useDefault && custom) customSettings(context) else MuxSettings.preset(context)).build()
    }

    fun parseFromJson(obj: JsonObject) {
        // Leaves the state at 0, so an absent or empty block keeps following the global preset.
        if (obj.isEmpty()) return
        useDefault = false
        enabled = obj.bool("enabled")
        protocol = obj.string("protocol")
        max_connections = obj.int("max_connections")
        min_streams = obj.int("min_streams")
        max_streams = obj.int("max_streams")
        // Any connection limit selects the connection mode, so {"max_streams": 8} gives
        // "max_streams".
        mode = if (max_connections > 0 || min_streams > 0) "max_connections" else "max_streams"
        padding = obj.bool("padding")
        brutal.parseFromJson(obj.obj("brutal"))
        // {"enabled": true} alone reads as state 1, and any disabled block reads as state 2.
        custom = enabled && (protocol.isNotEmpty() || max_connections > 0 || min_streams > 0 ||
            max_streams > 0 || padding || brutal.enabled)
    }

    fun exportToJson(): JsonObject {
        val o = JsonObject()
        // An empty result is dropped by the caller, and parseFromJson then reads the block back as
        // state 0.
        if (useDefault) return o
        o["enabled"] = enabled
        // Values are written only in the custom state, and zeros are left out. A custom profile
        // with no protocol, no limits, no padding and no brutal exports only {"enabled": true},
        // which reads back as state 1.
        if (enabled && custom) {
            if (protocol.isNotEmpty()) o["protocol"] = protocol
            // Only the limits of the chosen mode are exported, so the other mode's numbers are not
            // stored.
            if (mode == "max_connections") {
                if (max_connections > 0) o["max_connections"] = max_connections
                if (min_streams > 0) o["min_streams"] = min_streams
            } else if (max_streams > 0) o["max_streams"] = max_streams
            if (padding) o["padding"] = true
            if (brutal.enabled) o["brutal"] = brutal.exportToJson()
        }
        return o
    }
}
