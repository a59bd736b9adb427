package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * A route profile: its [rules] in order and the outbound for traffic no rule matches
 * ([default_outbound_id]: -1 proxy, -2 direct, -3 block). A remote profile fetches its rules from
 * [remote_url]. [dns] is the profile's own DNS when [custom_dns] is on.
 */
class RouteProfile {
    var id = 0L
    var name = ""
    var rules: MutableList<RouteRule> = ArrayList()
    var default_outbound_id = -1L
    var is_remote = false
    var remote_url = ""
    var auto_update = false
    var remote_last_update = 0L
    var is_raw = false
    var raw_route = ""
    var prevent_modifications = false
    var endpoint_profile_ids = "[]"
    var inner_hop_endpoint_ids = "[]"
    var custom_dns = false
    var dns: RouteDns? = null
    var source_gid = -1L
    var display_order = 0L

    fun copy(): RouteProfile = RouteProfile().also {
        it.id = id; it.name = name; it.rules = rules.mapTo(ArrayList()) { r -> r.copy() }
        it.default_outbound_id = default_outbound_id; it.is_remote = is_remote; it.remote_url = remote_url
        it.auto_update = auto_update; it.remote_last_update = remote_last_update; it.is_raw = is_raw
        it.raw_route = raw_route; it.prevent_modifications = prevent_modifications
        it.endpoint_profile_ids = endpoint_profile_ids; it.inner_hop_endpoint_ids = inner_hop_endpoint_ids
        it.custom_dns = custom_dns; it.dns = dns; it.source_gid = source_gid; it.display_order = display_order
    }

    /** The profile as JSON: name, default outbound, DNS and the rules ([RouteRule.toJson]). */
    fun toJson(): JsonObject {
        val json = JsonObject()
        json["name"] = name
        json["default_outbound_id"] = default_outbound_id
        if (is_remote) json["remote_url"] = remote_url
        if (custom_dns) dns?.let { json["dns"] = it.toJson() }
        json["rules"] = JsonArray().also { a -> rules.forEach { a.add(it.toJson()) } }
        return json
    }

    /**
     * Adds one line of a simple list (`domain:`, `suffix:`, `keyword:`, `regex:`, `ip:`,
     * `ruleset:` and a value) to the rule of outbound [bucket] (-3: a reject rule) at the end of the
     * list, starting a new one when the last rule is for another bucket. False when the value is
     * refused ([RouteRule.checkValue], rule sets against [catalog]).
     */
    fun appendSimpleAddressRule(line: String, bucket: Long, catalog: RuleSetCatalog?): Boolean {
        val colon = line.indexOf(':')
        if (colon < 0) return false
        val value = line.substring(colon + 1).trim()
        val attr = when (line.substring(0, colon).trim().lowercase()) {
            "domain" -> "domain"
            "suffix" -> "domain_suffix"
            "keyword" -> "domain_keyword"
            "regex" -> "domain_regex"
            "ip" -> "ip_cidr"
            "ruleset" -> "rule_set"
            else -> return false
        }
        if (value.isEmpty() || RouteRule.checkValue(attr, value, catalog) != null) return false
        val block = bucket == -3L
        val last = rules.lastOrNull()?.takeIf {
            it.name == bucketName(bucket) && (if (block) it.action == "reject" else it.action == "route" && it.outbound_id == bucket)
        }
        val rule = last ?: RouteRule().also {
            it.name = bucketName(bucket)
            if (block) it.action = "reject" else it.outbound_id = bucket
            rules.add(it)
        }
        when (attr) {
            "domain" -> rule.domain.add(value)
            "domain_suffix" -> rule.domain_suffix.add(value)
            "domain_keyword" -> rule.domain_keyword.add(value)
            "domain_regex" -> rule.domain_regex.add(value)
            "ip_cidr" -> rule.ip_cidr.add(value)
            else -> rule.rule_set.add(value)
        }
        return true
    }

    private fun bucketName(bucket: Long) = when (bucket) {
        -3L -> "Block"
        -1L -> "Proxy"
        else -> "Bypass"
    }

    companion object {
        /** The profile used when none is stored: no rules, everything through the proxy. */
        @JvmStatic
        fun defaultProfile(): RouteProfile = RouteProfile().apply { name = "Default" }
    }
}
