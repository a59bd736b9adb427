package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.vtr

// QUIC receive-window keys whose values are memory sizes.
internal val QUIC_RECEIVE_WINDOWS = listOf(
    "stream_receive_window",
    "connection_receive_window",
)

// A plain non-negative decimal becomes a Long; anything else is passed through as the string.
internal fun memoryBytesJson(s: String) =
    s.toLongOrNull()?.takeIf { s.all { ch -> ch in '0'..'9' } } ?: s

// Numeric values are rendered as their integer text when they are whole and non-negative,
// otherwise a warning is reported and "" is returned; other values are read as strings.
internal fun JsonObject.memoryBytesText(key: String) =
    if (this[key] is Long || this[key] is Double) {
        // A Long is kept unchanged, so a negative Long also ends in the warning. A Double must be
        // whole, non-negative and below Long.MAX_VALUE, so 1048576.0 gives "1048576" and 1.5 gives
        // -1.
        val n = (this[key] as? Long)
            ?: (this[key] as? Double)?.takeIf { it == kotlin.math.rint(it) && it >= 0 && it < Long.MAX_VALUE.toDouble() }?.toLong()
            ?: -1
        if (n >= 0) n.toString() else { ParseDiag.warn(key, vtr(R.string.validation_quic_receive_window)); "" }
    } else string(key)
