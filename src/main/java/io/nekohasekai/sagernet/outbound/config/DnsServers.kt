package io.nekohasekai.sagernet.outbound.config

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.route.UrlText
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/** DNS server addresses as the settings write them. */
object DnsServers {

    private val schemes = setOf("udp", "tcp", "tls", "https", "h3", "quic", "dhcp", "rcode", "fakeip")

    /**
     * The problem of a list of DNS addresses (one per line or comma): each is `local`/`localhost`,
     * an IP or host name, or a link with a known scheme. "" when all are accepted.
     */
    @JvmStatic
    fun dnsAddressListProblem(list: String): String {
        val entries = list.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        if (entries.isEmpty()) return vtr(R.string.validation_dns_address, list)
        for (entry in entries) {
            if (entry == "local" || entry == "localhost") continue
            val url = if ("://" in entry) UrlText.parse(entry) else null
            val ok = if (url != null) url.scheme in schemes && (url.host.isNotEmpty() || url.scheme == "dhcp" || url.scheme == "rcode")
            else Validation.cidr(entry).isEmpty() || Regex("^[A-Za-z0-9.-]+(:\\d+)?$").matches(entry)
            if (!ok) return vtr(R.string.validation_dns_address, entry)
        }
        return ""
    }
}
