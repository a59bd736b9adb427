package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

object VlessChecks {

    @JvmStatic
    fun vlessFlow(
        flow: String,
        tlsEnabled: Boolean,
        transportType: String,
    ): String {
        // An empty flow is valid.
        if (flow.isEmpty()) return ""
        // The udp443 variant always gets its own message instead of the generic oneOf result.
        if (flow == "xtls-rprx-vision-udp443") {
            return vtr(R.string.validation_vless_flow_udp443)
        }
        if (flow == "xtls-rprx-vision") {
            // Vision needs TLS on a TCP transport; an empty transport type counts as TCP.
            if (!tlsEnabled || (transportType.isNotEmpty() && transportType != "tcp")) {
                return vtr(R.string.validation_vless_flow_vision)
            }
            return ""
        }
        return Validation.oneOf(flow, vlessFlows)
    }
}
