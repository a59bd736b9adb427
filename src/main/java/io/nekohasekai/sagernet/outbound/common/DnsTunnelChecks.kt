package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/** Local tunnel-domain grammar for opaque DNS-tunnel protocol parameters. */
object DnsTunnelChecks {

    /** Requires a valid host name with at least two labels that is not an IP literal. */
    @JvmStatic
    fun dnsTunnelDomain(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return vtr(R.string.validation_dns_tunnel_domain_required)
        val grammar = Validation.host(trimmed)
        if (grammar.isNotEmpty()) return grammar
        val fqdn = trimmed.removeSuffix(".")
        if (
            !trimmed.startsWith('[')
                && Validation.ip(fqdn).isNotEmpty()
                && fqdn.contains('.')
        ) return ""
        return vtr(R.string.validation_dns_tunnel_domain_delegated)
    }
}
