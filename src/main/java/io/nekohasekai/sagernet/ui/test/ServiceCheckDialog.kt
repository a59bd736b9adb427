/*
 * Turns a stored service-check result JSON into a scrollable Material dialog. If
 * ServiceResults.parse returns null, no dialog is shown. A Builder then appends views, in order,
 * to its single vertical LinearLayout: a muted header, then either the document error alone, or
 * the checks grouped by category followed by the IP section. Because every add goes into that one
 * layout, a new Builder is made for each dialog. The neutral button opens ServiceCheckSelector.
 */
package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * The per-profile service check result dialog, built from [ServiceResults]:
 * a header line, the checks grouped by category, then the IP section when present.
 */
object ServiceCheckDialog {

    /** Size of the state glyph in a result row. */
    private const val ICON_DP = 20
    /**
     * Flag names are matched in lowercase against every provider's type and flags combined, and
     * they appear in the "listed as" text in this list's order.
     */
    private val RISK_FLAGS = listOf("vpn", "proxy", "tor", "abuser", "anonymous")

    /**
     * These are style resource ids passed to setTextAppearance by text().
     */
    private val BODY = R.style.TextAppearance_MaterialComponents_Body2
    private val HEADING = R.style.TextAppearance_MaterialComponents_Subtitle2

    fun show(context: Context, profileName: String, resultJson: String) {
        val result = ServiceResults.parse(resultJson) ?: return
        val content = Builder(context).build(profileName, result)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.service_check_results)
            .setView(NestedScrollView(context).apply { addView(content) })
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.service_check_services) { _, _ ->
                ServiceCheckSelector.show(context)
            }
            .show()
    }

    class Builder(private val context: Context) {
        /**
         * Three colors are picked from TestFormat.latencyColor by feeding it the sample values 1,
         * 101 and 301, and statusColor maps check statuses onto them.
         */
        private val success = TestFormat.latencyColor(1)
        private val warning = TestFormat.latencyColor(101)
        private val danger = TestFormat.latencyColor(301)
        private val muted = TestFormat.themeColor(
            context, android.R.attr.textColorSecondary, 0xFF888888.toInt()
        )
        private val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp2px(24), dp2px(8), dp2px(24), dp2px(8))
        }

        /**
         * Each view spans the full width and sits topDp below the previous one, so the order of
         * add calls is the display order.
         */
        private fun add(view: View, topDp: Int = 0) {
            layout.addView(
                view,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp2px(topDp) }
            )
        }

        /** One result row: colored state glyph, bold name, status word, then the
         *  per-service detail (region / note). */
        private fun checkRow(s: ServiceResults.Check): View {
            val sizePx = dp2px(ICON_DP)
            val icon = ImageView(context).apply {
                setImageBitmap(ServiceIcons.bitmap(context, s.id, s.name, ServiceIcons.stateOf(s.status), sizePx))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val headline = SpannableStringBuilder()
                .append(s.name, StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                .append("  ")
                .append(
                    ServiceResults.statusText(context, s.status),
                    ForegroundColorSpan(statusColor(s.status)),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            val textCol = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(headline, BODY))
                // Empty parts are dropped before joining, so region "US" with no note gives "US",
                // and with both empty no second line is added.
                val detail = listOf(s.region, s.note).filter { it.isNotEmpty() }.joinToString(" — ")
                if (detail.isNotEmpty()) addView(text(detail, BODY).apply { setTextColor(muted) })
            }
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(icon, LinearLayout.LayoutParams(sizePx, sizePx).apply { marginEnd = dp2px(12) })
                // Zero width with weight 1 lets the text column take whatever width remains after
                // the fixed icon and its 12dp end margin.
                addView(textCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }

        /**
         * checkedAt is in seconds, so now is divided by 1000 and checkedAt is multiplied by 1000.
         * Any gap under 60 seconds, including a timestamp in the future, reads as "checked now".
         * Older times get an abbreviated relative span at minute resolution.
         */
        private fun checkedText(checkedAt: Long): String {
            val now = System.currentTimeMillis()
            return if (now / 1000 - checkedAt < 60) context.getString(R.string.service_check_checked_now)
            else context.getString(
                R.string.service_check_checked_at,
                DateUtils.getRelativeTimeSpanString(
                    checkedAt * 1000, now, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                )
            )
        }

        /** Combined IP kind across all providers, with any risk flags called out. */
        private fun ipKind(ipResults: List<JsonObject>): CharSequence {
            // Types and flags from all providers are merged into one lowercase set, so a label
            // reported by a single provider is enough to match.
            val all = HashSet<String>()
            for (result in ipResults) {
                all += result.string("type").lowercase()
                result.array("flags").strings().forEach { all += it.lowercase() }
            }
            // Earlier branches win. If one provider says "isp" and another says "hosting", the
            // line reads as datacenter, and with no known type it stays empty.
            val type = when {
                "hosting" in all || "datacenter" in all -> context.getString(R.string.service_ip_datacenter)
                "mobile" in all -> context.getString(R.string.service_ip_mobile)
                "business" in all -> context.getString(R.string.service_ip_business)
                "isp" in all -> context.getString(R.string.service_ip_residential)
                else -> ""
            }
            val out = SpannableStringBuilder(type)
            // For example, a set containing "proxy" and "vpn" yields "vpn, proxy". The start is
            // recorded before appending so the color and bold spans cover only the listed part.
            val listed = RISK_FLAGS.filter { it in all }
            if (listed.isNotEmpty()) {
                if (out.isNotEmpty()) out.append(", ")
                val start = out.length
                out.append(context.getString(R.string.service_ip_listed_as, listed.joinToString(", ")))
                out.setSpan(ForegroundColorSpan(danger), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return out
        }

        /** One IP provider's result line: address, network, type, risk, then flags. */
        private fun ipLine(ip: JsonObject): String {
            val provider = ip.string("provider")
            val error = ip.string("error")
            // A provider error replaces all of that provider's details.
            if (error.isNotEmpty()) return "$provider: $error"
            // -1 is used when risk is not a number, so the risk part is omitted, while a real risk
            // of 0 is still shown.
            val risk = if (ip.isNumber("risk")) ip.int("risk") else -1
            // Each inner group drops its empty fields, and the outer join drops empty groups, so
            // missing data leaves no stray spaces or separators.
            val details = listOf(
                listOf(ip.string("ip"), ip.string("cc")).joined(" "),
                listOf(ip.string("asn"), ip.string("org")).joined(" "),
                ip.string("type"),
                if (risk >= 0) context.getString(R.string.service_ip_risk, risk) else "",
                ip.array("flags").strings().joined(", "),
            ).joined(" · ")
            // When every field is empty, only the provider name is shown.
            return if (details.isEmpty()) provider else "$provider: $details"
        }

        private fun List<String>.joined(separator: String) =
            filter { it.isNotEmpty() }.joinToString(separator)

        /**
         * Any status other than the four listed, including an empty one, is shown in the muted
         * color.
         */
        private fun statusColor(status: String): Int = when (status) {
            "available" -> success
            "partial" -> warning
            "restricted", "blocked" -> danger
            else -> muted
        }

        private fun text(sequence: CharSequence, textAppearance: Int) =
            TextView(context).apply {
                setTextAppearance(textAppearance)
                setText(sequence)
            }

        fun build(profileName: String, result: ServiceResults.Document): LinearLayout {
            // The profile name prefixes the checked-at text only when it is non-empty.
            val info = checkedText(result.checkedAt)
            val header = text(
                if (profileName.isEmpty()) info else "$profileName · $info",
                BODY
            ).apply { setTextColor(muted) }
            add(header)
            // A document-level error is shown in the danger color, and the method returns early,
            // so no checks or IP lines follow.
            if (result.error.isNotEmpty()) {
                add(text(result.error, BODY).apply { setTextColor(danger) }, topDp = 8)
                return layout
            }
            // Checks listed as disabled are left out.
            val disabled = ServiceResults.disabled
            // Checks whose id is in ServiceResults.disabled are left out before grouping.
            val checks = result.checks.filterNot { it.id in disabled }
            // Categories appear in result.categories order. A category left with no checks gets no
            // heading, and a check whose category id is not in that list is not shown.
            for (category in result.categories) {
                val inCategory = checks.filter { it.category == category.id }
                if (inCategory.isNotEmpty()) {
                    val title = ServiceResults.categoryName(context, category.id, category.name)
                    add(text(title, HEADING), topDp = 12)
                    for (check in inCategory) add(checkRow(check), topDp = 6)
                }
            }
            // The combined kind line appears only when ipKind produced text, and then each
            // provider gets its own line.
            if (result.ip.isNotEmpty()) {
                add(text(context.getString(R.string.service_check_ip), HEADING), topDp = 12)
                val kind = ipKind(result.ip)
                if (kind.isNotEmpty()) add(text(kind, BODY), topDp = 2)
                for (ip in result.ip) add(text(ipLine(ip), BODY), topDp = 2)
            }
            return layout
        }
    }
}
