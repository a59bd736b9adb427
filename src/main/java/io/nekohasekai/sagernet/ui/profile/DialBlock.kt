/*
 * Registers the dial settings keys on a PreferenceBindingManager through extension functions: four
 * text keys and five boolean keys, all under one prefix that defaults to "dial".
 */
package io.nekohasekai.sagernet.ui.profile

import moe.landaro.nb4a.proxy.PreferenceBindingManager

object DialBlock {

    fun PreferenceBindingManager.bind(prefix: String = "dial") {
        text("${prefix}.bind_interface")
        text("${prefix}.inet4_bind_address")
        text("${prefix}.inet6_bind_address")
        text("${prefix}.connect_timeout")
        bool("${prefix}.tcp_fast_open")
        bool("${prefix}.tcp_multi_path")
        bool("${prefix}.udp_fragment")
        bindQuicOpener(prefix)
        bool("${prefix}.reuse_addr")
    }

    /**
     * This can be called alone to bind only the quic_opener key under a prefix; bind also calls
     * it.
     */
    fun PreferenceBindingManager.bindQuicOpener(prefix: String = "dial"){
        bool("${prefix}.quic_opener")
    }
}
