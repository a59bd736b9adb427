package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * Parsed scan probe reply: the result rows, the next cursor and whether the
 * run was aborted.
 */
class ScanProbeResponse(
    val error: String,
    val total: Long = 0,
    val nextCursor: Long = 0,
    val aborted: Boolean = false,
    val results: List<ScanProbeResult> = emptyList(),
    /** Malformed targets dropped by the core. */
    val invalidEntries: Int = 0
) {
    companion object {
        fun parse(s: String): ScanProbeResponse {
            // Unparsable input returns a response with a non-empty error and every other field at
            // its default. Callers should check error before reading the results.
            val root = JsonInput.parseObjectOrNull(s)
                ?: return ScanProbeResponse("malformed scan probe response")
            return ScanProbeResponse(
                error = root.string("error"),
                total = root.integer("total"),
                nextCursor = root.integer("next_cursor"),
                aborted = root.bool("aborted"),
                results = root.array("results").mapNotNull { (it as? JsonObject)?.let { o -> ScanProbeResult(o) } },
                invalidEntries = root.int("invalid_entries")
            )
        }
    }
}
