package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Family
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue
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

/**
 * The sing-box dial fields of an outbound. They sit flat in the outbound object, so [parseFromJson]
 * reads them from it and [build] returns the keys to merge into it.
 */
class DialFields {
    var bind_interface = ""
    var inet4_bind_address = ""
    var inet6_bind_address = ""
    var connect_timeout = ""
    var reuse_addr = false
    var tcp_fast_open = false
    var tcp_multi_path = false
    var udp_fragment = false
    var quic_opener = false

    fun parseFromJson(obj: JsonObject) {
        if (obj.contains("bind_interface")) bind_interface = obj.string("bind_interface")
        if (obj.contains("inet4_bind_address")) inet4_bind_address = obj.string("inet4_bind_address")
        if (obj.contains("inet6_bind_address")) inet6_bind_address = obj.string("inet6_bind_address")
        if (obj.contains("connect_timeout")) connect_timeout = obj.string("connect_timeout")
        if (obj.contains("reuse_addr")) reuse_addr = obj.bool("reuse_addr")
        if (obj.contains("tcp_fast_open")) tcp_fast_open = obj.bool("tcp_fast_open")
        if (obj.contains("tcp_multi_path")) tcp_multi_path = obj.bool("tcp_multi_path")
        if (obj.contains("udp_fragment")) udp_fragment = obj.bool("udp_fragment")
        if (obj.contains("quic_opener")) quic_opener = obj.bool("quic_opener")
        if (ParseDiag.active()) dialFieldsReportUnmodelled(obj)
    }

    fun exportToJson(): JsonObject {
        val o = JsonObject()
        if (bind_interface.isNotEmpty()) o["bind_interface"] = bind_interface
        if (inet4_bind_address.isNotEmpty()) o["inet4_bind_address"] = inet4_bind_address
        if (inet6_bind_address.isNotEmpty()) o["inet6_bind_address"] = inet6_bind_address
        if (connect_timeout.isNotEmpty()) o["connect_timeout"] = connect_timeout
        if (reuse_addr) o["reuse_addr"] = true
        if (tcp_fast_open) o["tcp_fast_open"] = true
        if (tcp_multi_path) o["tcp_multi_path"] = true
        if (udp_fragment) o["udp_fragment"] = true
        if (quic_opener) o["quic_opener"] = true
        return o
    }

    @Suppress("UNUSED_PARAMETER")
    fun build(context: BuildContext): JsonObject = exportToJson()

    fun validate(issues: MutableList<Issue>) {
        for ((key, value) in listOf(
            "connect_timeout" to connect_timeout,
            "inet4_bind_address" to inet4_bind_address,
            "inet6_bind_address" to inet6_bind_address,
        )) addIssue(issues, Severity.Error, "dial.$key", dialFieldsRule(key, value), value)
    }
}
