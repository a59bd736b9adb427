/*
 * Turns a changelog made of "#### <version>" sections into the notes that apply to an upgrade,
 * then renders such notes into styled text for a TextView. select walks the lines once, buffering
 * each section's body until the next heading and deciding on it in a local flush, with every
 * version check delegated to Semver. render handles one trimmed line at a time, choosing heading,
 * bullet or plain styling, and hands the line's text to appendInline, which turns inline markup
 * into spans and recurses for bold.
 */
package io.nekohasekai.sagernet.update

import android.graphics.Typeface
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.TextView
import io.nekohasekai.sagernet.ktx.launchCustomTab

/**
 * Changelog-Auswahl + Mini-Markdown-Renderer fuer Release-Notes.
 *
 * [select] laedt alle Sektionen mit `version > prev` und `version <= latest`,
 * und nimmt nur fuer Pre-Release-LATEST (`latest.pre non-empty`) auch Pre-
 * Eintraege mit. Header wie `#### Unreleased` sind keine gueltigen Versionen
 * und werden uebersprungen.
 *
 * Render-Stil: Bullets via BulletSpan, Inline-Formatierung `**bold**`,
 * Backtick-Code, `[text](url)`.
 */
object ReleaseNotes {

    /**
     * Also written back in front of each kept section, so select output still has headings that
     * render recognises.
     */
    private const val HEADING = "#### "

    // --------------------------------------------------------------
    // selection
    // --------------------------------------------------------------

    fun select(content: String, prev: String, latest: String): String {
        // An unparsable prev or latest yields an empty string, not all sections.
        val prevV = Semver.parse(prev) ?: return ""
        val latestV = Semver.parse(latest) ?: return ""
        // Example: with latest 1.3.0, a section 1.3.0-beta.1 sorts below latest yet is still
        // dropped, because only a pre-release latest admits pre-release sections.
        val includePre = latestV.pre.isNotEmpty()
        val out = mutableListOf<String>()
        var heading: String? = null
        val body = ArrayList<String>()

        // Lines before the first heading are dropped here, as are sections whose heading is not a
        // version or whose body is blank.
        fun flush() {
            val h = heading ?: return
            val v = Semver.parse(h) ?: return
            val text = body.joinToString("\n").trim()
            if (text.isEmpty()) return
            // Example: prev 1.2.0 and latest 1.3.0 keep 1.2.1 and 1.3.0 but not 1.2.0 itself.
            if (Semver.compare(v, prevV) <= 0) return
            if (Semver.compare(v, latestV) > 0) return
            if (v.pre.isNotEmpty() && !includePre) return
            out.add("$HEADING$h\n\n$text")
        }

        for (raw in content.lineSequence()) {
            // Stripping a trailing carriage return lets CRLF text match the heading prefix and
            // keeps stray CRs out of bodies.
            val line = raw.removeSuffix("\r")
            if (line.startsWith(HEADING)) {
                // The previous section must be flushed before heading and body are replaced, or
                // its text would be lost.
                flush()
                heading = line.substring(HEADING.length).trim()
                body.clear()
                continue
            }
            body.add(line)
        }
        // The last section has no following heading, so it is flushed after the loop.
        flush()
        return out.joinToString("\n\n")
    }

    // --------------------------------------------------------------
    // rendering
    // --------------------------------------------------------------

    private val atxHeading = Regex("^#{1,6}\\s+")
    /**
     * Alternatives in order: bold (group 1), backtick code (group 2), link text plus an http or
     * https URL (groups 3 and 4); links with other schemes stay literal.
     */
    private val inline =
        Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^\\]]+)]\\((https?://[^)\\s]+)\\)")

    fun render(changelog: String, view: TextView): CharSequence {
        val density = view.resources.displayMetrics.density
        val sb = SpannableStringBuilder()
        // Leerzeile nach Inhalt -> Absatz-Abstand vor der naechsten Zeile
        var blankBefore = false
        for (raw in changelog.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) {
                // Leading blank lines add nothing, and a run of blank lines collapses into one
                // paragraph gap.
                if (sb.isNotEmpty()) blankBefore = true
                continue
            }

            if (sb.isNotEmpty()) sb.append(if (blankBefore) "\n\n" else "\n")
            blankBefore = false

            // Spans start here, after the separator newline, so styling covers only this line's
            // text.
            val start = sb.length
            // One to six hashes followed by whitespace count as a heading; the marker is dropped
            // and the rest is bolded and scaled by 1.15.
            val h = atxHeading.find(line)
            when {
                h != null -> {
                    appendInline(sb, line.substring(h.range.last + 1).trim())
                    sb.setSpan(
                        StyleSpan(Typeface.BOLD), start, sb.length,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    sb.setSpan(
                        RelativeSizeSpan(1.15f), start, sb.length,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                // A line starting with "**" is not a bullet because no space follows the first
                // star.
                line.startsWith("* ") || line.startsWith("- ") -> {
                    appendInline(sb, line.substring(2).trim())
                    // Example: at density 2.0 the gap is 16 pixels and, on newer devices, the
                    // bullet radius 4 pixels.
                    val gap = (8 * density).toInt()
                    val span =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            BulletSpan(gap, view.currentTextColor, (2 * density).toInt())
                        } else {
                            BulletSpan(gap)
                        }
                    sb.setSpan(
                        span, start, sb.length,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                else -> {
                    appendInline(sb, line)
                }
            }
        }
        return sb
    }

    /**
     * Copies text into the builder, replacing each inline match with its inner text plus a span;
     * unmatched text, including lone asterisks or backticks, is copied unchanged.
     */
    private fun appendInline(into: SpannableStringBuilder, text: String) {
        var lastEnd = 0
        for (match in inline.findAll(text)) {
            into.append(text, lastEnd, match.range.first)
            lastEnd = match.range.last + 1
            val start = into.length
            when {
                // Every alternative's group needs at least one character, so a non-empty group
                // shows which alternative matched and the else branch is always a link.
                !match.groupValues[1].isEmpty() -> {
                    // Recursing lets code or links inside bold text get their own spans within the
                    // bold range.
                    appendInline(into, match.groupValues[1])
                    into.setSpan(
                        StyleSpan(Typeface.BOLD), start, into.length,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                !match.groupValues[2].isEmpty() -> {
                    into.append(match.groupValues[2])
                    into.setSpan(
                        TypefaceSpan("monospace"), start, into.length,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                else -> {
                    into.append(match.groupValues[3])
                    into.setSpan(
                        LinkSpan(match.groupValues[4]), start, into.length,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }
        // Appends the tail after the last match, or the whole text when nothing matched.
        into.append(text, lastEnd, text.length)
    }

    /**
     * A click passes the stored URL to launchCustomTab on the clicked view's context.
     */
    class LinkSpan(private val url: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            widget.context.launchCustomTab(url)
        }
    }
}
