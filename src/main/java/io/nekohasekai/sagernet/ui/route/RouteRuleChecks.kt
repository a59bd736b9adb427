/*
 * Turns the RuleIssue list that RouteRule.editorIssues produces into text for the rule editor, and
 * offers single-value checks built on RouteRule.checkValue. Issues are split by severity: problems
 * keeps errors, warnings keeps warnings, and describe joins an attribute's localized label, an
 * optional elided value and the issue message. The LABELS map links issue attribute keys to string
 * resources, and keys without an entry are shown raw. The line-based helpers return an empty
 * string when nothing applies.
 */
package io.nekohasekai.sagernet.ui.route

import android.content.Context
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RuleEnv
import io.nekohasekai.sagernet.route.RuleIssue
import io.nekohasekai.sagernet.route.RuleSetCatalog
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * Translates structured `RouteRule` issues into descriptive Android strings.
 */
object RouteRuleChecks {

    /**
     * An attribute without a LABELS entry, such as "foo", comes back unchanged as "foo".
     */
    fun label(context: Context, attr: String): String {
        val resource = LABELS[attr] ?: return attr
        return context.getString(resource)
    }

    /**
     * Stored profiles are always passed in. The catalog is null unless given, and problems calls
     * this without one.
     */
    fun issues(rule: RouteRule, catalog: RuleSetCatalog? = null): List<RuleIssue> {
        return rule.editorIssues(RuleEnv(catalog, RuleEnv.storedProfiles()))
    }

    fun problems(context: Context, rule: RouteRule): List<String> {
        return issues(rule).filter {
            it.severity == Severity.Error
        }.map { describe(context, it) }
    }

    fun warnings(context: Context, rule: RouteRule, catalog: RuleSetCatalog? = null): List<String> {
        return issues(rule, catalog).filter {
            it.severity == Severity.Warning
        }.map { describe(context, it) }
    }

    /**
     * An empty value picks the template without a value. Otherwise elide shortens the value before
     * formatting.
     */
    fun describe(context: Context, issue: RuleIssue): String {
        val attribute = label(context, issue.attr)
        return if (issue.value.isEmpty()) {
            context.getString(R.string.validation_route_issue, attribute, issue.message)
        } else {
            context.getString(R.string.validation_route_issue_value, attribute, elide(issue.value), issue.message)
        }
    }

    fun elide(value: String): String {
        // Values longer than 40 characters are cut to 39 plus an ellipsis.
        return if (value.length > 40) value.take(39) + "…" else value
    }

    fun fieldMessage(issues: List<RuleIssue>, attr: String, severity: Severity): String {
        // Issues with a related attribute belong to no single field and
        // never appear as one field's inline message.
        return issues.firstOrNull {
            // Only the first matching issue is used, and no match yields the empty string.
            it.attr == attr && it.related.isEmpty() && it.severity == severity
        }?.message ?: ""
    }

    fun firstWarningLine(text: String, check: (String) -> RuleIssue?): String {
        for ((index, raw) in text.split('\n').withIndex()) {
            val line = raw.trim()
            val warning = check(line)
            if (warning != null && warning.severity == Severity.Warning) {
                return vtr(R.string.validation_form_line, (index + 1).toString(), elide(line), warning.message)
            }
        }
        return ""
    }

    /**
     * This check and isPort both require checkValue to return no issue at all, so even a warning
     * rejects the value.
     */
    fun isAddressOrCidr(value: String): Boolean {
        return value.isNotBlank() && RouteRule.checkValue("ip_cidr", value) == null
    }

    fun isPort(value: String): Boolean {
        return value.isNotBlank() && RouteRule.checkValue("port", value) == null
    }

    /**
     * Unlike isPort, a value that draws only a warning still counts as a range. Only an Error
     * result rejects it.
     */
    fun isPortRange(value: String): Boolean {
        return value.isNotBlank() && RouteRule.checkValue("port_range", value)?.severity != Severity.Error
    }

    /**
     * Names are trimmed before the check and deduplicated after it, so [" x", "x"] yields ["x"]
     * once if x is flagged as an error.
     */
    fun unknownRuleSets(selected: List<String>, catalog: RuleSetCatalog): List<String> {
        return selected.map { it.trim() }.filter { name ->
            name.isNotEmpty() && RouteRule.checkValue("rule_set", name, catalog)?.severity == Severity.Error
        }.distinct()
    }

    fun regexError(context: Context, pattern: String): String? {
        // Checked with Go regex syntax; null when the pattern is accepted.
        return Validation.goRegex(pattern).takeIf { it.isNotEmpty() }
    }

    /**
     * The raw line is checked without trimming. Both no issue and a warning give an empty string.
     */
    fun lineError(raw: String, check: (String) -> RuleIssue?): String {
        val issue = check(raw)
        return issue?.takeIf { it.severity == Severity.Error }?.message ?: ""
    }

    /**
     * Keys match the RuleIssue.attr values that describe passes to label.
     */
    private val LABELS = mapOf(
        "action" to R.string.route_rule_action,
        "outbound_id" to R.string.route_rule_outbound,
        "reject_method" to R.string.route_rule_reject_method,
        "no_drop" to R.string.route_rule_no_drop,
        "strategy" to R.string.route_rule_strategy,
        "sniff_override_dest" to R.string.route_rule_override_destination,
        "domain" to R.string.route_rule_domain,
        "domain_suffix" to R.string.route_rule_domain_suffix,
        "domain_keyword" to R.string.route_rule_domain_keyword,
        "domain_regex" to R.string.route_rule_domain_regex,
        "ip_cidr" to R.string.route_rule_ip_cidr,
        "ip_is_private" to R.string.route_rule_ip_is_private,
        "source_ip_cidr" to R.string.route_rule_source_ip_cidr,
        "source_ip_is_private" to R.string.route_rule_source_ip_is_private,
        "port" to R.string.route_rule_port,
        "port_range" to R.string.route_rule_port_range,
        "source_port" to R.string.route_rule_source_port,
        "source_port_range" to R.string.route_rule_source_port_range,
        "network" to R.string.route_rule_network,
        "protocol" to R.string.route_rule_protocol,
        "ip_version" to R.string.route_rule_ip_version,
        "inbound" to R.string.route_rule_inbound,
        "invert" to R.string.route_rule_invert,
        "rule_set" to R.string.route_rule_rule_sets,
        "package_name" to R.string.route_rule_apps,
        "package_name_regex" to R.string.route_rule_package_name_regex,
        "network_type" to R.string.route_rule_network_type,
        "network_is_expensive" to R.string.route_rule_network_is_expensive,
        "process_name" to R.string.route_rule_process_name,
        "process_path" to R.string.route_rule_process_path,
        "process_path_regex" to R.string.route_rule_process_path_regex,
        "wifi_ssid" to R.string.route_rule_wifi_ssid,
        "wifi_bssid" to R.string.route_rule_wifi_bssid,
        "override_address" to R.string.route_rule_override_address,
        "override_port" to R.string.route_rule_override_port,
        "tls_fragment" to R.string.route_rule_tls_fragment,
        "tls_fragment_fallback_delay" to R.string.route_rule_tls_fragment_fallback_delay,
        // Shares the tls_fragment label.
        "tls_record_fragment" to R.string.route_rule_tls_fragment,
    )
}
