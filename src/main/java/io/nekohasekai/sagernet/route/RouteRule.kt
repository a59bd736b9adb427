/*
 * Holds one route rule as mutable fields and converts it between two JSON forms. The first is the
 * full stored form: toJson writes every field, readJson reads it back, and copy() uses that round
 * trip. The second is the core form: toRuleJson drops blanks and unknown rule sets and turns the
 * outbound id into a tag. lists() is the single table that isEmpty, writeMatchers, toJson,
 * readJson and editorIssues walk, so a new list matcher must be added there and in setList. The
 * companion maps the built-in outbound ids to tags and checks single matcher values through
 * Validation.
 */
package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * One rule of a route profile: the matchers (rule JSON keys, as fields of the same name), the
 * action and its outbound. Outbound ids: -1 proxy, -2 direct, -3 block, above 0 a stored profile.
 * [remote] marks a rule fetched from the profile's remote URL.
 */
class RouteRule {
    var name = ""
    /**
     * Holds a RuleType id; toRuleJson leaves ENDPOINT_PREFERRED_BY rules out of shared output, and
     * editorIssues warns about emptiness only for CUSTOM rules.
     */
    var type = RuleType.CUSTOM.id
    var ip_version = ""
    var network = ""
    var protocol = ""
    var inbound: MutableList<String> = ArrayList()
    var domain: MutableList<String> = ArrayList()
    var domain_suffix: MutableList<String> = ArrayList()
    var domain_keyword: MutableList<String> = ArrayList()
    var domain_regex: MutableList<String> = ArrayList()
    var source_ip_cidr: MutableList<String> = ArrayList()
    var source_ip_is_private = false
    var ip_cidr: MutableList<String> = ArrayList()
    var ip_is_private = false
    var source_port: MutableList<String> = ArrayList()
    var source_port_range: MutableList<String> = ArrayList()
    var port: MutableList<String> = ArrayList()
    var port_range: MutableList<String> = ArrayList()
    var process_name: MutableList<String> = ArrayList()
    var process_path: MutableList<String> = ArrayList()
    var process_path_regex: MutableList<String> = ArrayList()
    var package_name: MutableList<String> = ArrayList()
    var package_name_regex: MutableList<String> = ArrayList()
    var rule_set: MutableList<String> = ArrayList()
    var wifi_ssid: MutableList<String> = ArrayList()
    var wifi_bssid: MutableList<String> = ArrayList()
    /**
     * May be null; lists() reads null as empty, so toJson writes [] and a copy or reload gets an
     * empty list back.
     */
    var network_type: MutableList<String>? = ArrayList()
    var network_is_expensive = false
    var invert = false
    /**
     * The default of -2 (direct) matches what readJson picks when neither outbound_id nor outbound
     * is present.
     */
    var outbound_id = -2L
    /**
     * writeAction adds extra keys only for route, reject, route-options, sniff and resolve; any
     * other action is written with the action key alone.
     */
    var action = "route"
    var reject_method = ""
    var no_drop = false
    var override_address = ""
    var override_port = ""
    var sniffers: MutableList<String> = ArrayList()
    /**
     * This field and the tls_ fields below are kept by toJson and readJson but never written by
     * toRuleJson.
     */
    var sniff_override_dest = false
    var strategy = ""
    var tls_spoof = ""
    var tls_spoof_method = ""
    var tls_fragment = false
    var tls_fragment_fallback_delay = ""
    var tls_record_fragment = false
    /**
     * A disabled rule makes toRuleJson return an empty object, which callers such as
     * RouteShare.toShareLink skip.
     */
    var disabled = false
    var remote = false

    /** The list-valued matchers by rule JSON key. */
    fun lists(): Map<String, List<String>> = linkedMapOf(
        "inbound" to inbound, "domain" to domain, "domain_suffix" to domain_suffix,
        "domain_keyword" to domain_keyword, "domain_regex" to domain_regex,
        "source_ip_cidr" to source_ip_cidr, "ip_cidr" to ip_cidr, "source_port" to source_port,
        "source_port_range" to source_port_range, "port" to port, "port_range" to port_range,
        "process_name" to process_name, "process_path" to process_path,
        "process_path_regex" to process_path_regex, "package_name" to package_name,
        "package_name_regex" to package_name_regex, "rule_set" to rule_set,
        "wifi_ssid" to wifi_ssid, "wifi_bssid" to wifi_bssid, "network_type" to network_type.orEmpty(),
    )

    /**
     * Replaces the field with the given list instead of copying into it; a key not in lists() is
     * ignored without error.
     */
    private fun setList(key: String, values: MutableList<String>) {
        when (key) {
            "inbound" -> inbound = values
            "domain" -> domain = values
            "domain_suffix" -> domain_suffix = values
            "domain_keyword" -> domain_keyword = values
            "domain_regex" -> domain_regex = values
            "source_ip_cidr" -> source_ip_cidr = values
            "ip_cidr" -> ip_cidr = values
            "source_port" -> source_port = values
            "source_port_range" -> source_port_range = values
            "port" -> port = values
            "port_range" -> port_range = values
            "process_name" -> process_name = values
            "process_path" -> process_path = values
            "process_path_regex" -> process_path_regex = values
            "package_name" -> package_name = values
            "package_name_regex" -> package_name_regex = values
            "rule_set" -> rule_set = values
            "wifi_ssid" -> wifi_ssid = values
            "wifi_bssid" -> wifi_bssid = values
            "network_type" -> network_type = values
        }
    }

    /** Whether the rule matches nothing in particular (no matcher set). */
    fun isEmpty(): Boolean =
        lists().values.all { list -> list.none { it.isNotBlank() } } && ip_version.isBlank() &&
            network.isBlank() && protocol.isBlank() && !source_ip_is_private && !ip_is_private &&
            !network_is_expensive

    /** Whether the rule matches by app (package name or its pattern). */
    fun matchesByApp(): Boolean =
        package_name.any { it.isNotBlank() } || package_name_regex.any { it.isNotBlank() }

    /**
     * Round-trips through toJson and readJson, so every list in the copy is new; resolve can be
     * null because toJson always writes outbound_id.
     */
    fun copy(): RouteRule = RouteRule().also { it.readJson(toJson(), null) }

    /**
     * The rule as the core reads it: its matchers, action and outbound tag ([ruleName] names an
     * outbound above 0). [forShare] leaves out what only this device has (endpoint-preference
     * rules). Empty when the rule has nothing to match or is off.
     */
    fun toRuleJson(forShare: Boolean, catalog: RuleSetCatalog?, ruleName: (Long) -> String): JsonObject {
        val json = JsonObject()
        // An empty object means the rule contributes nothing, and callers test for that.
        if (disabled || isEmpty()) return json
        if (forShare && type == RuleType.ENDPOINT_PREFERRED_BY.id) return json
        writeMatchers(json, catalog)
        // Matchers can all be filtered away even when isEmpty() is false, for example when the
        // only rule_set names are missing from the catalog; returning before the action keeps a
        // matcher-less rule from being emitted.
        if (json.isEmpty()) return json
        if (invert) json["invert"] = true
        writeAction(json, ruleName)
        return json
    }

    private fun writeMatchers(json: JsonObject, catalog: RuleSetCatalog?) {
        for ((key, list) in lists()) {
            // Values are trimmed and blanks dropped, so [" ", "a.com "] becomes ["a.com"].
            var values = list.map { it.trim() }.filter { it.isNotEmpty() }
            // Rule sets missing from the catalog are dropped here without notice; editorIssues is
            // where they get reported.
            if (key == "rule_set" && catalog != null) values = values.filter { it in catalog }
            if (values.isEmpty()) continue
            json[key] = JsonArray().also { a ->
                values.forEach { v -> a.add(if (key == "port" || key == "source_port") v.toLongOrNull() ?: v else v) }
            }
        }
        // The version is written as a number when it parses, for example "4" becomes 4.
        if (ip_version.isNotBlank()) json["ip_version"] = ip_version.toLongOrNull() ?: ip_version
        if (network.isNotBlank()) json["network"] = network
        if (protocol.isNotBlank()) json["protocol"] = protocol
        if (ip_is_private) json["ip_is_private"] = true
        if (source_ip_is_private) json["source_ip_is_private"] = true
        if (network_is_expensive) json["network_is_expensive"] = true
    }

    private fun writeAction(json: JsonObject, ruleName: (Long) -> String) {
        json["action"] = action
        // For route, outboundTag returns proxy, direct or block for -1, -2 and -3, and asks
        // ruleName for every other id.
        when (action) {
            "route" -> json["outbound"] = outboundTag(outbound_id, ruleName)
            "reject" -> {
                if (reject_method.isNotEmpty()) json["method"] = reject_method
                if (no_drop) json["no_drop"] = true
            }
            "route-options" -> {
                if (override_address.isNotEmpty()) json["override_address"] = override_address
                // Written as a number when the port parses, otherwise as the raw text.
                if (override_port.isNotEmpty()) json["override_port"] = override_port.toLongOrNull() ?: override_port
            }
            "sniff" -> if (sniffers.isNotEmpty()) json["sniffer"] = JsonArray().also { a -> sniffers.forEach { a.add(it) } }
            "resolve" -> if (strategy.isNotEmpty()) json["strategy"] = strategy
        }
    }

    /** Every field under its own name, for storing and copying. */
    fun toJson(): JsonObject {
        val json = JsonObject()
        // Unlike writeMatchers, every list is written here, including empty ones and blank values,
        // so the stored form keeps the rule exactly as it is.
        for ((key, list) in lists()) json[key] = JsonArray().also { a -> list.forEach { a.add(it) } }
        // Stored under sniffers, while the core form uses sniffer; readJson accepts both keys.
        json["sniffers"] = JsonArray().also { a -> sniffers.forEach { a.add(it) } }
        json["name"] = name; json["type"] = type.toLong(); json["ip_version"] = ip_version
        json["network"] = network; json["protocol"] = protocol
        json["source_ip_is_private"] = source_ip_is_private; json["ip_is_private"] = ip_is_private
        json["network_is_expensive"] = network_is_expensive; json["invert"] = invert
        json["outbound_id"] = outbound_id; json["action"] = action; json["reject_method"] = reject_method
        json["no_drop"] = no_drop; json["override_address"] = override_address; json["override_port"] = override_port
        json["sniff_override_dest"] = sniff_override_dest; json["strategy"] = strategy
        json["tls_spoof"] = tls_spoof; json["tls_spoof_method"] = tls_spoof_method
        json["tls_fragment"] = tls_fragment; json["tls_fragment_fallback_delay"] = tls_fragment_fallback_delay
        json["tls_record_fragment"] = tls_record_fragment; json["disabled"] = disabled; json["remote"] = remote
        return json
    }

    /**
     * Reads [toJson] output or a core rule ([toRuleJson]): an `outbound` tag is turned back into an
     * id through [resolve] (null: the tag is unknown and the rule routes to proxy). Returns the
     * warnings.
     */
    fun readJson(json: JsonObject, resolve: ((String) -> Long?)?): List<String> {
        val warnings = ArrayList<String>()
        for (key in lists().keys) {
            // A missing or non-array key leaves the current list unchanged, which is empty on a
            // fresh rule.
            if (!json.isArray(key)) continue
            // Non-string elements, such as the numeric ports the core form writes, are turned into
            // text with toString.
            setList(key, json.array(key).map { if (it is String) it else it.toString() }.toMutableList())
        }
        if (json.isArray("sniffers")) sniffers = json.array("sniffers").strings().toMutableList()
        // Read after sniffers, so the core key sniffer wins when both are present.
        if (json.isArray("sniffer")) sniffers = json.array("sniffer").strings().toMutableList()
        name = json.string("name")
        type = json.int_("type")
        // In the core form ip_version and override_port can be numbers, because toRuleJson writes
        // them as numbers when they parse.
        ip_version = json.variantString("ip_version")
        network = json.string("network"); protocol = json.string("protocol")
        source_ip_is_private = json.bool("source_ip_is_private"); ip_is_private = json.bool("ip_is_private")
        network_is_expensive = json.bool("network_is_expensive"); invert = json.bool("invert")
        // A rule with no action reads as a route rule.
        action = json.string("action").ifEmpty { "route" }
        // Takes the stored reject_method and falls back to the core key method.
        reject_method = json.string("reject_method").ifEmpty { json.string("method") }
        no_drop = json.bool("no_drop"); override_address = json.string("override_address")
        override_port = json.variantString("override_port"); sniff_override_dest = json.bool("sniff_override_dest")
        strategy = json.string("strategy"); tls_spoof = json.string("tls_spoof")
        tls_spoof_method = json.string("tls_spoof_method"); tls_fragment = json.bool("tls_fragment")
        tls_fragment_fallback_delay = json.string("tls_fragment_fallback_delay")
        tls_record_fragment = json.bool("tls_record_fragment"); disabled = json.bool("disabled")
        remote = json.bool("remote")
        // The stored id takes precedence over a tag. Built-in tags come next, then resolve, and
        // finally -1 with a warning. For example, "bypass" gives -2, and "my-node" with no match
        // gives -1 plus a warning.
        outbound_id = when {
            "outbound_id" in json -> json.integer("outbound_id")
            "outbound" in json -> {
                val tag = json.string("outbound")
                // When resolve is null, any tag that is not built in falls through to -1 and adds
                // a warning.
                outboundId(tag) ?: resolve?.invoke(tag) ?: (-1L).also {
                    warnings.add(vtr(R.string.route_import_unknown_outbound, tag))
                }
            }
            else -> -2L
        }
        return warnings
    }

    /** Every issue of the rule: each value's check, and the rule sets against [env]'s catalog. */
    fun editorIssues(env: RuleEnv): List<RuleIssue> {
        val issues = ArrayList<RuleIssue>()
        for ((key, list) in lists()) {
            for (value in list) {
                // Blank values are skipped, matching writeMatchers, which drops them.
                if (value.isBlank()) continue
                // With env.catalog null, rule-set names are not checked.
                checkValue(key, value, env.catalog)?.let { issues.add(it) }
            }
        }
        // Only a route action uses outbound_id, and only ids above 0 must belong to a stored
        // profile; the negative built-ins are not checked.
        if (action == "route" && outbound_id > 0L && outbound_id !in env.profiles) {
            issues.add(RuleIssue("outbound_id", outbound_id.toString(), vtr(R.string.route_rule_issue_outbound_gone)))
        }
        // An empty CUSTOM rule is only a Warning; the rule still stays in the profile but produces
        // nothing in toRuleJson.
        if (isEmpty() && type == RuleType.CUSTOM.id) {
            issues.add(RuleIssue("action", "", vtr(R.string.route_rule_issue_empty), Severity.Warning))
        }
        return issues
    }

    companion object {
        /** The built-in outbounds by tag. */
        @JvmStatic
        fun outboundId(tag: String): Long? = when (tag) {
            "proxy" -> -1L
            "direct", "bypass" -> -2L
            "block" -> -3L
            else -> null
        }

        /**
         * Not the exact inverse of outboundId: "bypass" reads as -2, but -2 always writes
         * "direct". Ids such as 0 or -4 go to ruleName.
         */
        @JvmStatic
        fun outboundTag(id: Long, ruleName: (Long) -> String): String = when (id) {
            -1L -> "proxy"
            -2L -> "direct"
            -3L -> "block"
            else -> ruleName(id)
        }

        /**
         * Port ranges in rule values separate their bounds with a colon.
         */
        private val portColon = Validation.PortRangeStyle(Validation.RangeSep.Colon, requireBoth = false)

        /**
         * Checks one value of matcher [attr] (a rule JSON key); null when it is accepted. Rule-set
         * names are checked against [catalog] when one is given.
         */
        @JvmStatic
        @JvmOverloads
        fun checkValue(attr: String, value: String, catalog: RuleSetCatalog? = null): RuleIssue? {
            // The trimmed value is checked, but the issue reports the value exactly as given.
            val v = value.trim()
            // Each Validation call returns an empty string when the value is accepted. For port
            // ranges, the order check runs only after the syntax check returned empty. Domains are
            // refused when they are empty or contain whitespace or '/', for example "a.com/x".
            // Keys not listed here accept any value.
            val message = when (attr) {
                "ip_cidr", "source_ip_cidr" -> Validation.cidr(v)
                "port", "source_port" -> Validation.port(v)
                "port_range", "source_port_range" ->
                    Validation.portRange(v, portColon).ifEmpty { Validation.portRangeOrder(v, portColon) }
                "domain_regex", "process_path_regex", "package_name_regex" -> Validation.goRegex(v)
                "domain", "domain_suffix", "domain_keyword" ->
                    if (v.isEmpty() || v.any { it.isWhitespace() || it == '/' }) vtr(R.string.route_rule_issue_domain) else ""
                "rule_set" ->
                    if (catalog != null && v !in catalog) vtr(R.string.route_rule_issue_rule_set) else ""
                else -> ""
            }
            return if (message.isEmpty()) null else RuleIssue(attr, value, message)
        }
    }
}
