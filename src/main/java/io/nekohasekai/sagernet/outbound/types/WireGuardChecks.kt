package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * WireGuard / Amnezia parameter checks. Each returns a validation message, or ""
 * when the value is valid.
 */
object WireGuardChecks {
    /**
     * Amnezia H1–H4 entry: a single uint32 or a `low-high` range.
     * Returns the validation error ("" if valid).
     */
    @JvmStatic
    fun amneziaRange(
        v: String,
    ): String = Validation.intOrRange(v, 0, 4294967295L) // uint32 max

    /** Amnezia H1–H4: four entries, each a uint32/`low-high` range, none overlapping. */
    @JvmStatic
    fun amneziaHeaders(hs: List<String>): String {
        val parsed = ArrayList<Pair<Long, Long>>()
        for (i in 0..3) {
            val v = hs.getOrElse(i) { "" }.trim()
            if (v.isEmpty()) {
                // An empty entry stands for the single value i+1 (H1 is 1, H4 is 4), so an empty
                // H2 still clashes with an explicit "2".
                parsed.add(i + 1L to i + 1L)
                continue
            }
            // Malformed entries are reported by amneziaRange; skip the overlap check.
            if (amneziaRange(v).isNotEmpty()) return ""
            val dash = v.indexOf('-')
            val lo = Validation.toInt(if (dash < 0) v else v.substring(0, dash))
            val hi = if (dash < 0) {
                lo
            } else {
                Validation.toInt(v.substring(dash + 1))
            }

            // If amneziaRange accepted an entry that still fails to parse here, the overlap check
            // is skipped with no message.
            if (lo == null || hi == null) return ""
            parsed.add(lo to hi)
        }
        for (i in parsed.indices) {
            for (j in i + 1 until parsed.size) {
                val (loI, hiI) = parsed[i]
                val (loJ, hiJ) = parsed[j]
                // Closed ranges overlap when each starts no later than the other ends: "5-10" and
                // "10-20" share 10 and fail.
                if (loI <= hiJ && loJ <= hiI) {
                    // Only the first overlapping pair is reported, using 1-based entry numbers.
                    return vtr(R.string.validation_wg_headers_overlap, (i + 1).toString(), (j + 1).toString())
                }
            }
        }
        return ""
    }

    /**
     * Checks each `<kind arg>` segment of an Amnezia signature: `b` takes hex data,
     * `r`, `rc`, `rd` and `dz` take a length, `d`, `ds` and `t` take nothing checked.
     */
    @JvmStatic
    fun amneziaSignature(
        p: String,
    ): String {
        var i = p.indexOf('<')
        while (i >= 0) {
            val j = p.indexOf('>', i)
            if (j < 0) return vtr(R.string.validation_wg_signature_unclosed)
            val tokens = words(p.substring(i + 1, j))
            // The next '<' is searched after this '>', so text between segments is ignored.
            i = p.indexOf('<', j + 1)
            if (tokens.isEmpty()) return vtr(R.string.validation_wg_signature_empty)
            val kind = tokens[0]
            // A missing argument becomes "", which a `b` segment rejects as empty hex.
            val arg = tokens.getOrElse(1) { "" }
            when (kind) {
                "r", "rc", "rd", "ds", "dz", "d", "b", "t" -> Unit
                else -> return vtr(R.string.validation_wg_signature_unknown, kind)
            }
            val required = kind == "r" || kind == "rc" || kind == "rd" || kind == "dz"
            if (kind == "b") {
                // Only a lowercase "0x" prefix is stripped.
                val hex = if (arg.startsWith("0x")) arg.substring(2) else arg
                // Byte segments need non-empty, valid hex data.
                if (hex.isEmpty() || Validation.hex(hex, 0, 0).isNotEmpty()) {
                    return vtr(R.string.validation_wg_signature_hex)
                }
            }
            if (required) {
                // Length segments need a non-negative count; a leading '+' is allowed.
                val length = Validation.toInt(if (arg.startsWith('+')) arg.substring(1) else arg)
                if (length == null || length < 0) {
                    return vtr(R.string.validation_wg_signature_length, kind)
                }
            }
        }
        return ""
    }

    /** Persistent keepalive: an integer or range in `0..2147483647`. */
    @JvmStatic
    fun wireguardKeepalive(v: String): String = Validation.intOrRange(v, 0, 2147483647L)

    /**
     * Reserved bytes are exactly three values in 0..255, split by commas or dashes, so "1,2,3" and
     * "1-2-3" both give [1, 2, 3]. Empty input is valid and leaves out empty, and out is filled
     * only on success.
     */
    @JvmStatic
    @JvmOverloads
    fun wireguardReserved(v: String, out: MutableList<Int>? = null): String {
        out?.clear()
        val t = v.trim()
        if (t.isEmpty()) return ""
        val d = ArrayList<Int>()
        // Dashes separate the byte values just like commas.
        for (g in QtStrings.splitSkipEmpty(t.replace('-', ','), ",")) {
            val b = Validation.toInt(g)
            if (b == null || b < 0 || b > 255) {
                // One bad value empties the list so the size check below fails.
                d.clear(); break
            }
            d.add(b.toInt())
        }
        // Empty groups were skipped, so "1,,2,3" still counts as three values.
        if (d.size != 3) return vtr(R.string.validation_wg_reserved)
        out?.addAll(d)
        return ""
    }

    /** Amnezia junk packet sizes: `Jmin<=Jmax`. */
    @JvmStatic
    fun amneziaJunkSizes(
        jmin: Long,
        jmax: Long,
    ): String {
        if (jmin <= jmax) return ""
        return vtr(R.string.validation_wg_junk_sizes)
    }

    /** With junk enabled (`jc` set), every decoy length must be at least 12 bytes. */
    @JvmStatic
    fun amneziaHeaderProtection(
        jc: String,
        decoys: List<Long>,
    ): String {
        // Without a junk count, decoy lengths are not checked at all.
        if (jc.isBlank()) return ""
        decoys.forEachIndexed { index, bytes ->
            if (bytes < 12) {
                // Stops at the first short decoy and reports its 1-based position and its length.
                return vtr(
                    R.string.validation_wg_header_protection_padding,
                    (index + 1).toString(),
                    bytes.toString(),
                )
            }
        }
        return ""
    }

    // Splits on any whitespace, dropping empty words.
    private fun words(
        s: String,
    ): List<String> {
        val r = ArrayList<String>()
        val cur = StringBuilder()
        for (ch in s) {
            if (ch.isWhitespace()) {
                if (cur.isNotEmpty()) {
                    r.add(cur.toString()); cur.setLength(0)
                }
            } else {
                cur.append(ch)
            }
        }
        if (cur.isNotEmpty()) r.add(cur.toString())
        return r
    }
}
