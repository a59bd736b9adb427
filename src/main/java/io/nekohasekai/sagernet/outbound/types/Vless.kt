package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.VPacketEncoding
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.vtr
import java.util.Collections
import java.util.Locale

val vlessFlows = Collections.singletonList("xtls-rprx-vision")

internal fun dropUnusableVlessFlow(bean: Vless) {
    // The udp443 flow is kept as is, and acceptOptional is never called for it; any other flow is
    // cleared when acceptOptional rejects it.
    if (bean.flow != "xtls-rprx-vision-udp443" &&
        !acceptOptional("flow", VlessChecks.vlessFlow(bean.flow, bean.tls.enabled, bean.transport.type), bean.flow)
    ) {
        bean.flow = ""
    }
}

internal fun vlessImportFlow(value: String): String {
    // Root locale keeps lowercasing the same on every device locale; "none" means no flow.
    val trimmed = value.trim().lowercase(Locale.ROOT)
    return if (trimmed == "none") "" else trimmed
}

internal fun vlessImportPacketEncoding(value: String): String {
    // Not lowercased, so "None" is treated as unknown.
    val trimmed = value.trim()
    return when {
        trimmed == "none" -> ""
        trimmed in VPacketEncoding -> trimmed
        else -> {
            // Unknown encodings are reported and then dropped to empty.
            ParseDiag.warn(
                "packet_encoding",
                vtr(R.string.validation_vmess_packet_encoding_unknown),
                trimmed,
            )
            ""
        }
    }
}
