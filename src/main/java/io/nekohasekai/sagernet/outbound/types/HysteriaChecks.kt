/*
 * Validates Hysteria settings, with each check returning an empty string when valid and a vtr
 * message otherwise. The hop checks pass text through Hysteria.hopDuration and then
 * Validation.parseDurationNs. Text that does not parse yields no message from the minimum and
 * maximum checks, while hysteriaHopInterval checks the format itself. hysteriaHopMaximum and
 * hysteriaHopMaximumIgnored split on whether the maximum is blank, so at most one of them reports
 * for a given input.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * Hysteria's numeric and link-field rules.
 */
object HysteriaChecks {
    private const val MIN_HOP_NS = 5_000_000_000L

    /**
     * A colon takes precedence over a dash when choosing the separator, and text with neither is
     * treated as a single port.
     */
    private fun rangeStyle(value: String): Validation.PortRangeStyle? = when {
        ":" in value -> Validation.PortRangeStyle(Validation.RangeSep.Colon, false, true, false)
        "-" in value -> Validation.PortRangeStyle(Validation.RangeSep.Dash, false, true, false)
        else -> null
    }

    @JvmStatic
    fun hysteriaPortItem(item: String): String {
        val part = item.trim()
        if (part.isEmpty()) return ""
        val style = rangeStyle(part) ?: return Validation.port(part)
        return Validation.portRange(part, style)
    }

    @JvmStatic
    fun hysteriaPortItemOrder(item: String): String {
        val part = item.trim()
        // Single ports have no order to check and pass.
        val style = rangeStyle(part) ?: return ""
        return Validation.portRangeOrder(part, style)
    }

    @JvmStatic
    fun hysteriaV1Speed(up: Long, down: Long): String =
        if (up > 0 && down > 0) ""
        else vtr(R.string.validation_hysteria_v1_speed, 10, 50)

    @JvmStatic
    fun hysteriaAuthType(data: String, type: String): String =
        if (data.isNotEmpty() || type.isEmpty()) ""
        else vtr(R.string.validation_hysteria_auth_type)

    @JvmStatic
    fun hysteriaAuth(type: String, value: String): String {
        if (type != "BASE64" || value.isEmpty()) return ""
        // The text must carry no surrounding whitespace and have a length divisible by 4 before
        // Validation.base64 runs, so "abc" fails without being decoded.
        val local = value == value.trim() && value.length % 4 == 0
        return if (local && Validation.base64(value).isEmpty()) ""
        else vtr(R.string.validation_hysteria_auth_base64)
    }

    @JvmStatic
    fun hysteriaHopInterval(value: String): String =
        Validation.duration(Hysteria.hopDuration(value))

    @JvmStatic
    fun hysteriaHopMinimum(enabled: Boolean, value: String): String {
        if (!enabled) return ""
        val interval = Validation.parseDurationNs(Hysteria.hopDuration(value)) ?: return ""
        // Zero passes, while a positive interval under 5 s fails, so 3s fails and 5s passes.
        return if (interval > 0 && interval < MIN_HOP_NS) vtr(R.string.validation_hysteria_hop_minimum) else ""
    }

    @JvmStatic
    fun hysteriaHopMaximum(enabled: Boolean, max: String, interval: String): String =
        if (!(enabled && max.isNotBlank())) "" else hopMaximum(max, interval)

    @JvmStatic
    fun hysteriaHopMaximumIgnored(enabled: Boolean, max: String, interval: String): String {
        if (!(enabled && max.isBlank())) return ""
        val seconds = Validation.parseDurationNs(Hysteria.hopDuration(interval)) ?: return ""
        return if (seconds <= 0) "" else vtr(R.string.validation_hysteria_hop_maximum_ignored)
    }

    /** Checks a non-blank maximum hop interval against the hop interval. */
    private fun hopMaximum(max: String, interval: String): String {
        val minimum = Validation.parseDurationNs(Hysteria.hopDuration(interval)) ?: return ""
        // A zero or unparseable hop interval leaves nothing to compare. An interval of 30s with a
        // maximum of 10s reports the shorter message.
        if (minimum <= 0) return ""
        val maximum = Validation.parseDurationNs(Hysteria.hopDuration(max)) ?: return ""
        return if (maximum == 0L) vtr(R.string.validation_hysteria_hop_maximum_zero)
        else if (maximum < minimum) vtr(R.string.validation_hysteria_hop_maximum_shorter) else ""
    }

    @JvmStatic
    fun hysteriaGeckoSizes(sni: Long, single: Long): String {
        val max = 2048L
        if (sni < 0 || single < 0 || sni > max || single > max) {
            return vtr(R.string.validation_hysteria_gecko_range)
        }
        // Zero in either field is replaced by 512 or 1200 before the order check. For example, sni
        // 0 with single 400 compares 512 with 400 and fails.
        val sniValue = if (sni == 0L) 512L else sni
        val singleValue = if (single == 0L) 1200L else single
        return if (sniValue <= singleValue) "" else vtr(R.string.validation_hysteria_gecko_order)
    }

    @JvmStatic
    fun hysteriaRealm(
        url: String, stunText: String, stuns: List<String>, enabled: Boolean, channels: Int,
        dialTimeout: String, callTimeout: String,
    ): String {
        // The first failing step wins, so a bad URL hides STUN errors. The STUN list is rejoined
        // with commas, and each entry is checked by Validation.Rules.hostPort.
        if (url.isBlank() || stunText.isBlank() || stuns.isEmpty()) return vtr(R.string.validation_hysteria_realm_required)
        val urlError = Validation.url(url, listOf("http", "https"), Empty.Required)
        if (urlError.isNotEmpty()) return vtr(R.string.validation_hysteria_realm_url, urlError)
        val stunError = Validation.eachItem(stuns.joinToString(","), Validation.Split.Comma, Validation.Rules.hostPort(false))
        if (stunError.isNotEmpty()) return vtr(R.string.validation_hysteria_realm_stun, stunError)
        // Both timeout texts are checked only on this branch and are ignored otherwise.
        if (enabled && channels != 6) {
            val dialError = Validation.duration(dialTimeout)
            if (dialError.isNotEmpty()) return vtr(R.string.validation_hysteria_realm_timeout, dialError)
            val callError = Validation.duration(callTimeout)
            if (callError.isNotEmpty()) return vtr(R.string.validation_hysteria_realm_lifetime, callError)
        }
        return ""
    }
}
