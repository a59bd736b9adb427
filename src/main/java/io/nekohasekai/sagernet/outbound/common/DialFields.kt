package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Family
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/** Dial-level keys that are not modelled and are only reported as a warning. */
private val UNMODELLED_DIAL_KEYS = listOf("detour", "tls_fragment")

/**
 * Warns about any [UNMODELLED_DIAL_KEYS] present in [obj] (matched case-insensitively), adding an
 * extra note when `detour` is among them.
 */
internal fun dialFieldsReportUnmodelled(obj: JsonObject) {
    // Matching ignores case, but reported keys are lowercased, so a "Detour" key still adds the
    // detour note.
    val found = obj.sortedKeys().filter { key -> UNMODELLED_DIAL_KEYS.any { it.equals(key, ignoreCase = true) } }
    if (found.isEmpty()) return
    val keys = found.map { it.lowercase() }
    var text = vtr(R.string.validation_dial_unmodelled, keys.joinToString(", "))
    if (keys.contains("detour")) text += " " + vtr(R.string.validation_dial_detour)
    ParseDiag.warn("", text)
}

/**
 * Validates a dial field value by its key [suffix]: `connect_timeout` as a duration,
 * `inet4_bind_address` as an optional IPv4 address, anything else as an IPv6 bind address.
 */
internal fun dialFieldsRule(suffix: String, value: String): String {
    // Keys are matched with endsWith, so a prefixed key name follows the same rule as the bare
    // one.
    return if (suffix.endsWith("connect_timeout")) Validation.duration(value)
    else if (suffix.endsWith("inet4_bind_address")) {
        Validation.ip(value, Family.V4, Empty.Allowed)
    } else {
        // Any other key is treated as an IPv6 bind address.
        DialChecks.bindAddress6(value)
    }
}
