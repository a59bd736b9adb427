/*
 * Checks DNSTT and VayDNS tunnel fields, with each check returning an empty string on success and
 * a vtr message otherwise. vayNative picks the rule set: only type "vaydns" without chain gets the
 * wider record types, the 0 to 253 client-id range and the shorter keepalive defaults.
 * dnsttMtuError compares dnsttMtu's estimate with MIN_MTU.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * Numeric and link-field rules shared by DNSTT and VAYDNS.
 */
object DnsttChecks {
    const val MIN_MTU = 25
    /**
     * These are nanoseconds, the unit parseDurationNs returns: DNSTT keepalive 10 s and idle 120
     * s, VayDNS keepalive 2 s and idle 10 s.
     */
    const val DNSTT_KEEPALIVE_NS = 10_000_000_000L
    const val DNSTT_IDLE_NS = 120_000_000_000L
    const val VAYDNS_KEEPALIVE_NS = 2_000_000_000L
    const val VAYDNS_IDLE_NS = 10_000_000_000L
    private val DECIMAL = Regex("""[+-]?([0-9]+\.?[0-9]*|\.[0-9]+)([eE][+-]?[0-9]+)?""")

    @JvmStatic
    fun vayNative(type: String, chain: Boolean) = type == "vaydns" && !chain

    // Parses a plain decimal number, or returns null.
    @JvmStatic
    fun parseNumber(value: String): Double? {
        // The regex admits only plain decimals with an optional exponent, so NaN, Infinity or a
        // trailing d suffix gives null.
        val source = value.trim()
        return if (DECIMAL.matches(source)) source.toDoubleOrNull() else null
    }

    @JvmField
    val positiveDuration = Validation.DurationRule(min = 1_000_000L)

    @JvmStatic
    fun dnsttRps(value: Double): String = when {
        !value.isFinite() -> vtr(R.string.validation_must_be_number)
        value < 0 -> vtr(R.string.validation_not_negative)
        else -> ""
    }

    @JvmStatic
    fun dnsttChainOnly(value: String): String =
        if (value.isNotEmpty()) "" else vtr(R.string.validation_dnstt_chain_only)

    @JvmStatic
    fun dnsttRecordType(type: String, chain: Boolean, value: String): String {
        val oneOf = Validation.oneOf(value, dnsttRecordTypes)
        if (oneOf.isNotEmpty()) return oneOf
        // Outside native VayDNS, only an unset value or txt passes, so cname is accepted for
        // vaydns without chain but not for dnstt.
        if (!vayNative(type, chain) && value.isNotEmpty() && value != "txt")
            return vtr(R.string.validation_dnstt_record_type_classic)
        return ""
    }

    @JvmStatic
    fun dnsttClientIdSize(type: String, chain: Boolean, value: Int): String {
        if (vayNative(type, chain)) return Validation.int(value.toString(), 0, 253)
        return if (value == 0 || value == 8) ""
        else vtr(R.string.validation_dnstt_client_id_classic)
    }

    @JvmStatic
    fun dnsttPublicKey(value: String): String =
        if (Validation.hex(value.trim(), 64, 64, even = true, empty = Empty.Required).isEmpty()) ""
        else vtr(R.string.validation_dnstt_public_key)

    @JvmStatic
    fun dnsttKeepalive(type: String, chain: Boolean, first: String, second: String): String {
        val native = vayNative(type, chain)
        // Blank fields take the mode's defaults. An error needs both values parsed and positive,
        // with keepalive at or above idle. For example, DNSTT with a blank idle and a 120 s
        // keepalive fails, since 120 s >= 120 s.
        val idle = if (first.isBlank()) {
            if (native) VAYDNS_IDLE_NS else DNSTT_IDLE_NS
        } else Validation.parseDurationNs(first.trim())
        val write = if (second.isBlank()) {
            if (native) VAYDNS_KEEPALIVE_NS else DNSTT_KEEPALIVE_NS
        } else Validation.parseDurationNs(second.trim())
        return if (idle != null && write != null && idle > 0 && write > 0 && write >= idle)
            vtr(R.string.validation_dnstt_keepalive)
        else ""
    }

    @JvmStatic
    fun dnsttMtu(type: String, chain: Boolean, domain: String, latency: Int, padding: Int): Int {
        var domainWire = 0
        // Each non-empty label of the ACE form costs its length plus one byte, so t.example.com
        // costs 2 + 8 + 4 = 14.
        for (label in Hosts.toAceHost(domain.trim()).trimEnd('.').split('.')) {
            if (label.isNotEmpty()) {
                domainWire += label.length + 1
            }
        }

        val name = 254 - domainWire
        // Integer steps truncate left to right. With 14, name is 240, 240*63/64 = 236, *5/8 = 147,
        // and minus 13 gives 134.
        if (type != "vaydns") return name * 63 / 64 * 5 / 8 - 13

        val defaultCap = if (chain) 253 else 101
        val record = if (latency > 0) minOf(latency, 253) else defaultCap
        val headroom = maxOf(record - domainWire, 0)
        // For the same domain in VayDNS without chain, latency 0 and padding 0: record is 101,
        // headroom is 87, 87*63/64 = 85, *5/8 = 53, and minus 3 gives 50.
        val paddingWire = if (chain) 13 else (if (padding > 0) padding else 2) + 1
        return headroom * 63 / 64 * 5 / 8 - paddingWire
    }

    @JvmStatic
    fun dnsttMtuError(type: String, chain: Boolean, domain: String, latency: Int, padding: Int): String {
        val mtu = dnsttMtu(type, chain, domain, latency, padding)
        if (mtu >= MIN_MTU) return ""
        return vtr(R.string.validation_dnstt_mtu, maxOf(mtu, 0).toString(), MIN_MTU.toString())
    }
}
