package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional

private const val WIREGUARD_INT_MAX = 2147483647L
private const val WIREGUARD_UINT32_MAX = 4294967295L

/**
 * Returns the parsed value when it lies in 0..max. Otherwise it reports the problem, as an error
 * when strict or as an optional-field diagnostic, and yields 0.
 */
internal fun wireguardAmneziaInt(
    field: String,
    value: String,
    max: Long,
    strict: Boolean,
): Int {
    val yaml = Validation.int(value, 0, max)
    if (yaml.isEmpty()) return QtStrings.toInt(value.trim())
    if (strict) ParseDiag.error(field, yaml, value) else acceptOptional(field, yaml, value)
    return 0
}

internal fun wireguardClashAllowedIps(proxy: ClashProxy): List<String> {
    // "allowed-ips" wins when both spellings are present. A string gives one entry, and an array
    // keeps only its string elements.
    val key = listOf("allowed-ips", "allowed_ips").firstOrNull { proxy.has(it) } ?: return emptyList()
    return with(proxy.node) { when { isString(key) -> listOf(string(key)); isArray(key) -> array(key).filterIsInstance<String>(); else -> emptyList() } }
}

internal fun wireguardClashReserved(value: String, out: MutableList<Int>) {
    // An empty value leaves out untouched, while wireguardReserved clears it first.
    if (value.isEmpty()) return
    val diag = WireGuardChecks.wireguardReserved(value, out)
    if (diag.isNotEmpty()) acceptOptional("reserved", diag, value)
}

internal fun wireguardDropBadAddresses(values: List<String>): List<String> {
    // With no active diagnostics the input list is returned as is.
    if (!ParseDiag.active()) return values
    val kept = ArrayList<String>(values.size)
    for (value in values) if (acceptOptional("address", Validation.cidr(value), value)) kept.add(value)
    return kept
}

internal fun wireguardFullTunnel(values: List<String>): Boolean {
    var v4 = 0.0
    var v6 = 0.0
    for (cidr in values) {
        val parsed = VpnFileImport.parseSubnet(cidr) ?: continue
        if ((parsed.first as String).contains(':')) v6 += Math.scalb(1.0, -(parsed.second as Int))
        else v4 += Math.scalb(1.0, -(parsed.second as Int))
    }
    // Half of either family, such as a single /1, already counts as a full tunnel.
    return v4 >= 0.5 || v6 >= 0.5
}

/**
 * Without active diagnostics every value is kept and diag is never called.
 */
internal fun wireguardKeep(
    field: String,
    value: String,
    diag: (String) -> String,
): Boolean = !ParseDiag.active() || acceptOptional(field, diag(value), value)

internal fun wireguardNoiseOn(type: String): Boolean {
    if (type.isEmpty() || type == "none") return false
    if (type in listOf("quic", "quicv1", "quicinit", "random")) return true
    // Anything else must be hex data; only the first 100 characters are checked.
    return Validation.hex(type.take(100), 0, 0, false, Empty.Required).isEmpty()
}

internal fun wireguardNoiseRange(
    value: String,
    loDefault: Long,
    hiDefault: Long,
    cap: Long,
): Pair<Int, Int> {
    var lo = loDefault
    var hi = hiDefault
    val parts = value.split('-')
    // A single value or a `low-high` pair; anything invalid keeps the defaults.
    if (parts.size <= 2) {
        // A single value gives first == last, so lo equals hi.
        val f = Validation.toInt(parts.first())
        val t = Validation.toInt(parts.last())
        if (f != null && t != null && f >= 0 && t >= 0) {
            lo = f
            hi = t
        }
    }
    // Both ends are capped and put in order, so "200-50" with cap 100 gives (50, 100).
    val min = minOf(lo, hi, cap).toInt()
    val max = minOf(maxOf(lo, hi), cap).toInt()
    return min to max
}
