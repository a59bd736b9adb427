package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.legacyComboValue

val ccAlgorithms = listOf("cubic", "new_reno", "bbr")

/**
 * Congestion names are matched against ccAlgorithms; tuicImportCongestion reuses this list for its
 * oneOf rule.
 */
internal fun canonicalTuicCongestion(value: String): String = legacyComboValue(value, ccAlgorithms)

internal fun canonicalTuicRelayMode(value: String): String =
    legacyComboValue(value, listOf("native", "quic")).let {
        // Any result other than the two known modes becomes empty.
        if (it == "native" || it == "quic") it else ""
    }

internal fun tuicImportCongestion(value: String): String =
    canonicalTuicCongestion(value).takeIf {
        // An empty result skips the rule check and is returned as empty.
        it.isEmpty() || tuicKeep("congestion_control", it, Validation.Rules.oneOf(ccAlgorithms))
    }.orEmpty()

internal fun tuicImportHeartbeat(value: String): String =
    value.trim().takeIf { tuicKeep("heartbeat", it, Validation.Rules.duration()) }.orEmpty()

internal fun tuicImportRelayMode(value: String): String {
    val normalized = canonicalTuicRelayMode(value)
    // Only non-blank input that failed to normalize is reported, and only while diagnostics are
    // active; the result stays empty.
    if (normalized.isEmpty() && value.isNotBlank() && ParseDiag.active()) {
        acceptOptional("udp_relay_mode", Validation.oneOf(value.trim(), listOf("native", "quic")), value)
    }
    return normalized
}

/**
 * With diagnostics inactive, every value is kept without running the rule.
 */
private fun tuicKeep(field: String, value: String, rule: (String) -> String): Boolean =
    !ParseDiag.active() || acceptOptional(field, rule(value), value)
