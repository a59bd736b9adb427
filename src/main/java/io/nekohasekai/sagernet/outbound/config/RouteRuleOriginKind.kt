/*
 * Lists the kinds of route rule origin, each with a string id, and maps an id back to its kind.
 */
package io.nekohasekai.sagernet.outbound.config

enum class RouteRuleOriginKind(val id: String) {
    PROFILE_RULE("profile_rule"),
    XRAY_BRIDGE("xray_bridge"),
    SNIFF("sniff"),
    RESOLVE("resolve"),
    DNS_HIJACK("dns_hijack"),
    DNS_INBOUND_REJECT("dns_inbound_reject"),
    AD_BLOCK("adblock"),
    BLOCK_FINAL("block_final"),
    ;

    companion object {
        fun ofId(id: String?): RouteRuleOriginKind? {
            // Scans the entries in order; a null or unknown id matches none and returns null.
            return entries.firstOrNull { it.id == id }
        }
    }
}
