/*
 * Holds the global DNS settings, validates them with problem() and converts them to and from a
 * JsonObject. Both directions use the same snake_case keys, so toJson output read back by fromJson
 * gives an equal object when the DNS strings have no surrounding whitespace.
 */
package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.config.DnsServers
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.validation.vtr

/**
 * Global DNS & Routing settings.
 *
 * Defaults:
 *  - remote DNS via DoH `8.8.8.8/dns-query`,
 *  - direct DNS via `localhost`,
 *  - final DNS through the remote path,
 *  - DNS routing enabled, no FakeDNS.
 */
data class RouteDns(
    val remoteDns: String = "https://8.8.8.8/dns-query",
    val remoteDnsDisableIpv6: Boolean = false,
    val directDns: String = "localhost",
    val directDnsDisableIpv6: Boolean = false,
    val dnsFinalOut: String = "remote", // "remote" | "direct"
    val enableDnsRouting: Boolean = true,
    val fakeDns: Boolean = false,
    val fakeIpDisableIpv6: Boolean = false,
) {
    /**
     * Reports only the first problem, checking remote DNS, then direct DNS, then the final
     * outbound, and returns an empty string when all pass. A non-empty dnsAddressListProblem
     * result is wrapped together with the offending address list, and the return inside let leaves
     * problem() directly.
     */
    fun problem(): String {
        DnsServers.dnsAddressListProblem(remoteDns).takeIf { it.isNotEmpty() }
            ?.let {
                return vtr(
                    R.string.validation_route_dns_remote,
                    remoteDns,
                    it,
                )
            }
        DnsServers.dnsAddressListProblem(directDns).takeIf { it.isNotEmpty() }
            ?.let {
                return vtr(
                    R.string.validation_route_dns_direct,
                    directDns,
                    it,
                )
            }
        // Only the exact strings remote and direct pass, with no trimming or case folding.
        if (dnsFinalOut != "remote" && dnsFinalOut != "direct") {
            return vtr(R.string.validation_route_dns_final, dnsFinalOut)
        }
        return ""
    }

    fun toJson(): JsonObject =
        jsonObjectOf(
            "remote_dns" to remoteDns,
            "remote_dns_disable_ipv6" to remoteDnsDisableIpv6,
            "direct_dns" to directDns,
            "direct_dns_disable_ipv6" to directDnsDisableIpv6,
            "dns_final_out" to dnsFinalOut,
            "enable_dns_routing" to enableDnsRouting,
            "fake_dns" to fakeDns,
            "fakeip_disable_ipv6" to fakeIpDisableIpv6,
        )

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): RouteDns {
            // A field falls back to the default when its key holds a value of another type,
            // because as? then yields null. The two DNS address strings are trimmed, but
            // dnsFinalOut is kept as read, so problem() sees it verbatim.
            val default = RouteDns()
            return RouteDns(
                remoteDns = (json["remote_dns"] as? String ?: default.remoteDns).trim(),
                remoteDnsDisableIpv6 = json["remote_dns_disable_ipv6"] as? Boolean
                    ?: default.remoteDnsDisableIpv6,
                directDns = (json["direct_dns"] as? String ?: default.directDns).trim(),
                directDnsDisableIpv6 = json["direct_dns_disable_ipv6"] as? Boolean
                    ?: default.directDnsDisableIpv6,
                dnsFinalOut = json["dns_final_out"] as? String ?: default.dnsFinalOut,
                enableDnsRouting = json["enable_dns_routing"] as? Boolean
                    ?: default.enableDnsRouting,
                fakeDns = json["fake_dns"] as? Boolean ?: default.fakeDns,
                fakeIpDisableIpv6 = json["fakeip_disable_ipv6"] as? Boolean
                    ?: default.fakeIpDisableIpv6,
            )
        }
    }
}
