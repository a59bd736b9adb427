package io.nekohasekai.sagernet.ui.profiles

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.format.Formatter
import android.text.style.ForegroundColorSpan
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ui.test.RowPhase
import io.nekohasekai.sagernet.ui.test.ServiceResults
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * The per-row text model for a [ProxyEntity] in the configuration list: the row's visible text
 * and its spoken form are composed together in [of], from the entity plus the
 * [ProfileListAdapter] rendering mode.
 */
class RowContent(
    /** The visible result line: latency, speeds and, in compact rows, the exit flag. */
    val result: CharSequence,
    /** Its spoken form, or null when the result line is empty. */
    val resultDescription: String?,
    /** The visible exit flag/IP line; empty when hidden. */
    val exitIp: String,
    /** Its spoken form: country name and IP. */
    val exitIpDescription: String?,
    /** The visible service icon strip; empty when hidden. */
    val services: CharSequence,
    /** Its spoken form, or null when no services are shown. */
    val servicesDescription: String?,
    val dimmed: Boolean,
    /** True while the connection test is actively measuring this row. */
    val testing: Boolean,
    /** Visible session traffic total, or empty when hidden (or 0 bytes this session). */
    val traffic: String,
    /** Spoken form, or null when [traffic] is hidden. */
    val trafficDescription: String?,
    /** The server address, or empty unless the host always shows addresses. */
    val address: String,
    /** The stored last-test error; null while a test phase is active or when blank. */
    val error: String?,
    /** Compact row density. */
    val brief: Boolean,
) {
    /** [text] is the visible span; [spoken] its spoken form; [ltr] marks a segment that is
     * wrapped in left-to-right override marks. */
    class Item(val text: String, val color: Int?, val spoken: String, val ltr: Boolean)

    companion object {
        /** The separator between row segments. */
        private const val GAP = "\u2002 "

        /** Left-to-right override marks around ltr segments and the exit IP line. */
        private const val LRO = "\u202d"
        private const val PDF = "\u202c"

        private const val NBSP = "\u00a0"

        /**
         * The whole trimmed string must match: a number with an optional fraction, optional
         * whitespace, then Kbps, Mbps or Gbps.
         */
        private val RATE = Regex("(\\d+(?:\\.\\d+)?)\\s*([KMG]bps)")

        /**
         * An ill-formed region makes Locale.Builder throw, and an unknown one can give an empty
         * display name. Both cases fall back to the raw code.
         */
        private fun countryName(code: String): String =
            runCatching {
                Locale.Builder().setRegion(code.uppercase()).build().displayCountry
            }.getOrNull().let { if (it.isNullOrEmpty()) code else it }

        private fun latency(ctx: Context, entity: ProxyEntity, base: Int): Item? {
            val ms = entity.latency
            // A latency colour of 0 falls back to the theme's secondary text colour.
            val color = entity.latencyColor().takeIf { it != 0 } ?: base
            val txt = when {
                // -2 is shown as the connect-ok label instead of a time.
                ms == -2 -> return Item(ctx.getString(R.string.test_connect_ok), color,
                    ctx.getString(R.string.test_connect_ok), false)
                // Zero latency adds no segment. Positive values are ltr so the number and "ms"
                // keep their order in right-to-left layouts. Any negative value other than -2
                // reads as unavailable.
                ms >= 0 -> if (ms > 0) return Item("${ms}$NBSP" + "ms", color, "$ms ms", true) else return null
                else -> ctx.getString(R.string.unavailable)
            }
            return Item(txt, color, txt, false)
        }

        /** Visible: download and upload rates with arrows; when both halves share a unit it is
         * written once, after the upload value. Spoken: the download and upload strings. */
        private fun speeds(ctx: Context, dl: String?, ul: String?, base: Int): Item? {
            val d = speedsParse(dl)
            val u = speedsParse(ul)
            if (d == null && u == null) return null
            // The unit is shared only when both halves carry the same non-empty unit. For example,
            // "8.53 Mbps" and "120.4 Mbps" give "↓8.53 ↑120 Mbps", joined by non-breaking spaces.
            // Mismatched units stay on each half.
            val shareUnit = d != null && u != null && d.second.isNotEmpty() && d.second == u.second
            val body = listOfNotNull(
                d?.let { speedsPart("\u2193", it, !shareUnit) },
                u?.let { speedsPart("\u2191", it, true) },
            ).joinToString(NBSP)
            val spoken = listOfNotNull(
                d?.let { ctx.getString(R.string.profile_row_download, "${it.first} ${it.second}".trim()) },
                u?.let { ctx.getString(R.string.profile_row_upload, "${it.first} ${it.second}".trim()) },
            ).joinToString(", ")
            return Item(body, base, spoken, true)
        }

        /** Splits a rate into its rounded value and unit; anything that is not a rate comes back
         * whole with an empty unit. */
        private fun speedsParse(raw: String?): Pair<String, String>? {
            if (raw.isNullOrEmpty()) return null
            val text = raw.trim()
            // Text that is not a whole value-plus-unit rate, such as "N/A", comes back untrimmed
            // with an empty unit. It never shares a unit and is shown and spoken as given.
            val m = RATE.matchEntire(text) ?: return raw to ""
            val value = BigDecimal(m.groupValues[1])
            // ≥100 → integer ("85"), 10–99 → one decimal ("8.5"), <10 → two ("0.85"); trailing
            // zeros are stripped so the scale rule never leaves a bogus fraction.
            val scale = when {
                value >= BigDecimal(100) -> 0
                value >= BigDecimal.TEN -> 1
                else -> 2
            }
            // Rounding can carry a value into the next band. For example, 99.96 gets one decimal
            // and becomes 100.0, which stripTrailingZeros turns into 1E+2. toPlainString prints it
            // as "100", not in exponent form. A value that rounds to zero, such as 0.004, is shown
            // as "0".
            val shown = value.setScale(scale, RoundingMode.HALF_UP)
                .let { if (it.signum() == 0) BigDecimal.ZERO else it.stripTrailingZeros() }.toPlainString()
            return shown to m.groupValues[2]
        }

        /** @param includeUnit false only for the first item of a speeds line whose unit moved to
         * the line end. */
        private fun speedsPart(arrow: String, part: Pair<String, String>, includeUnit: Boolean): String {
            val unit = if (includeUnit && part.second.isNotEmpty()) NBSP + part.second else ""
            return arrow + part.first + unit
        }

        fun of(ctx: Context, entity: ProxyEntity, adapter: ProfileListAdapter): RowContent {
            val base = ctx.getColorAttr(android.R.attr.textColorSecondary)
            val brief = adapter.isCompactRow
            val visible = adapter.visibleColumns
            // Hidden columns contribute nothing to the row; 0x20 is the speeds column.
            val showSpeeds = !brief && visible and 0x20 != 0
            // Traffic uses the entity's tx and rx; a row with zero bytes both ways hides the line.
            val showTraffic = !brief && entity.tx + entity.rx != 0L
            val up = Formatter.formatShortFileSize(ctx, entity.tx)
            val down = Formatter.formatShortFileSize(ctx, entity.rx)
            // Besides a full row and a host that always shows addresses, the address needs a
            // non-blank outbound name.
            val addr = if (!brief && adapter.host?.alwaysShowAddress == true &&
                !entity.outbound.name.isBlank()
            ) {
                entity.displayAddress()
            } else {
                ""
            }
            // Queued and testing rows are driven by the batch phase; a null phase shows the
            // stored result.
            val phase = adapter.phaseOf(entity.id)

            val latencyCountry = mutableListOf<Item>()
            // A testing row shows the testing label even when the latency column is hidden. Speeds
            // and the compact exit flag are still appended after it.
            if (phase == RowPhase.TESTING) {
                val working = ctx.getString(R.string.connection_test_testing)
                latencyCountry.add(Item(working, null, working, false))
            } else if (visible and 8 != 0) {
                latency(ctx, entity, base)?.let { latencyCountry.add(it) }
            }
            if (showSpeeds) {
                speeds(ctx, entity.dlSpeed, entity.ulSpeed, base)?.let { latencyCountry.add(it) }
            }
            var exitRaw = ""
            var exitLine = ""
            var exitSpoken: String? = null
            val country = entity.testCountry.orEmpty()
            val ip = entity.ipOut.orEmpty()
            // Only a two-letter country code is turned into a flag and a country name; any other
            // value is shown as it is.
            val isCountryCode = country.length == 2 && country.all { it in 'A'..'Z' || it in 'a'..'z' }
            val exitFlag = if (isCountryCode) ProxyEntity.countryFlag(country) else country
            val countryName = if (isCountryCode) countryName(country) else country
            if ((visible and 0x10 != 0) && (country.isNotEmpty() || ip.isNotEmpty())) {
                if (brief) {
                    // Compact rows put just the flag on the result line, spoken as the country.
                    if (exitFlag.isNotEmpty()) latencyCountry.add(Item("$exitFlag", null, countryName, true))
                } else {
                    exitRaw = (listOf(exitFlag, ip).filter { it.isNotEmpty() }).joinToString(NBSP)
                    // The exit line is forced left-to-right so the dots and digits of the IP keep
                    // their order in right-to-left layouts.
                    exitLine = LRO + exitRaw
                    exitSpoken = listOfNotNull(
                        countryName.takeIf { it.isNotEmpty() },
                        ip.takeIf { it.isNotEmpty() }?.let { ctx.getString(R.string.profile_row_ip, it) },
                    ).joinToString(", ")
                }
            }
            // The stored error is shown only when no test phase is active for the row.
            val error = if (phase != null) null else entity.testError?.takeIf { it.isNotBlank() }
            // A queued row with nothing else to show says so.
            if (latencyCountry.isEmpty() && phase == RowPhase.QUEUED) {
                val miss = ctx.getString(R.string.profiles_test_queued)
                latencyCountry.add(Item(miss, null, miss, false))
            }
            val text = SpannableStringBuilder()
            var lastLtr = false
            latencyCountry.forEachIndexed { i, it ->
                if (i > 0) text.append(GAP)
                // Override marks are written only where the ltr flag changes, so neighbouring ltr
                // segments such as latency and speeds share one run. lastLtr starts false, so a
                // leading non-ltr segment gets no mark.
                if (it.ltr != lastLtr) {
                    text.append(if (it.ltr) LRO else PDF)
                    lastLtr = it.ltr
                }
                if (it.color == null) {
                    text.append(it.text)
                } else {
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading onto the gap or
                    // segment appended after it.
                    text.append(it.text, ForegroundColorSpan(it.color), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            // Service icons are shown only in full rows with services enabled.
            val shown = if (!brief && adapter.showServices) ServiceResults.shown(entity.serviceChecks) else emptyList()
            val spoken = latencyCountry.joinToString(", ") { it.spoken }
            val iconStrip = if (shown.isEmpty()) "" else ServiceResults.iconStrip(ctx, shown)
            val iconSpoken = if (shown.isEmpty()) null else ServiceResults.spoken(ctx, shown)
            val dimmed = phase == RowPhase.QUEUED
            val testing = phase == RowPhase.TESTING
            val trafficLine = if (showTraffic) ctx.getString(R.string.traffic, up, down) else ""
            val trafficSpoken = if (showTraffic) ctx.getString(R.string.profile_row_traffic, up, down) else null
            val rowError = error

            // An empty spoken string becomes null, so an empty result line has no spoken form.
            return RowContent(
                text, spoken.takeIf { it.isNotEmpty() }, exitLine, exitSpoken,
                iconStrip, iconSpoken, dimmed, testing,
                trafficLine, trafficSpoken,
                addr, rowError, brief,
            )
        }
    }
}
