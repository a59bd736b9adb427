/*
 * Registers and configures the QUIC transport preferences in two steps. bind attaches each key
 * under pathPrefix to a PreferenceBindingManager with its value kind (text, int or tri-state).
 * setup decorates the matching preferences on an already created fragment. Both functions build
 * the same key strings from pathPrefix, so callers pass the same prefix to each.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.PreferenceFragmentCompat

import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.outbound.BuildContext

import moe.landaro.nb4a.proxy.PreferenceBindingManager

/**
 * QUIC transport sub-section. Keys are prefixed with [pathPrefix] (`quic` by default).
 * `max_concurrent_streams`/`initial_packet_size` are plain ints, while
 * `disable_path_mtu_discovery` is a tri-state value with a separate "unspecified" key.
 */
object QuicBlock {

    fun bind(pbm: PreferenceBindingManager, pathPrefix: String = "quic") {
        pbm.text("$pathPrefix.idle_timeout")
        pbm.text("$pathPrefix.keep_alive_period")
        pbm.text("$pathPrefix.stream_receive_window")
        pbm.text("$pathPrefix.connection_receive_window")
        pbm.int("$pathPrefix.max_concurrent_streams")
        pbm.int("$pathPrefix.initial_packet_size")
        // The tri-state binding takes the value key and a companion key, so prefix "quic" yields
        // "quic.disable_path_mtu_discovery" and "quic.disable_path_mtu_discovery_unspecified".
        pbm.tri("$pathPrefix.disable_path_mtu_discovery", "$pathPrefix.disable_path_mtu_discovery_unspecified")
    }

    fun setup(
        compat: PreferenceFragmentCompat,
        pathPrefix: String = "quic",
        buildContext: BuildContext = SettingsMapper.buildContext(),
    ) {
        compat.numberInput("$pathPrefix.max_concurrent_streams", "$pathPrefix.initial_packet_size")
        // The four text presets read the h2* fields of buildContext, trimmed, and each call is
        // given a literal fallback such as "30s".
        compat.presetTextSummary("$pathPrefix.idle_timeout", buildContext.h2IdleTimeout.trim(), "30s")
        compat.presetTextSummary("$pathPrefix.keep_alive_period", buildContext.h2KeepAlivePeriod.trim(), "15s")
        compat.presetTextSummary("$pathPrefix.stream_receive_window", buildContext.h2StreamReceiveWindow.trim(), "8 MB")
        compat.presetTextSummary("$pathPrefix.connection_receive_window", buildContext.h2ConnectionReceiveWindow.trim(), "64 MB")
        // Int and tri presets pass the context values untrimmed, and only packet size and MTU
        // discovery read quic* fields.
        compat.presetIntSummary("$pathPrefix.max_concurrent_streams", buildContext.h2MaxConcurrentStreams)
        compat.presetIntSummary("$pathPrefix.initial_packet_size", buildContext.quicInitialPacketSize)
        compat.presetTriSummary("$pathPrefix.disable_path_mtu_discovery", buildContext.quicDisablePathMtuDiscovery)
    }
}
