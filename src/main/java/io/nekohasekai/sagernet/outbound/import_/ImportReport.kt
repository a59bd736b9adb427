/*
 * Collects ParseReport results into entry counts, fatal lines and deduplicated issue groups, then
 * renders them as localized text. add and addAll fold reports into the shared private state.
 * setImported sets the imported count on its own, because add never changes it. summary and
 * details read that state as it stands when called, and text joins the two.
 */
package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.vplural
import io.nekohasekai.sagernet.validation.vtr

/** Aggregated result of an import run across any number of input links (or files). */
class ImportReport {
    /**
     * One distinct severity, field and message triple: count is how many issues matched it, and
     * examples keeps at most EXAMPLES distinct source and value strings.
     */
    class Group(
        val severity: Severity,
        val field: String,
        val message: String,
    ) {
        var count = 0
        val examples = ArrayList<String>()
    }

    private var importedCount = 0
    private var failedCount = 0
    private var warnedCount = 0
    private val fatal = ArrayList<String>() // pre-rendered lines
    private val groups = ArrayList<Group>()
    /**
     * Maps each group key to its position in groups, so groups keep first-seen order and a repeat
     * key finds its group by lookup.
     */
    private val groupIndex = HashMap<String, Int>()

    fun addFatal(text: String) {
        val t = text.trim()
        // Trimming before the check makes " x " and "x" one line; blank text is dropped.
        if (t.isNotEmpty() && !fatal.contains(t)) fatal.add(t)
    }

    /** Folds one parse result in. Document results are not counted as imported
     *  or failed entries; their errors become fatal lines and their other
     *  issues are grouped. Single-link/file reports are counted individually. */
    fun add(report: ParseReport) {
        // For a single-link or file report, imported false counts as failed, imported with any
        // issue counts as warned, and imported with no issues changes neither.
        if (!report.document) {
            if (!report.imported) failedCount++
            if (report.imported && report.issues.isNotEmpty()) warnedCount++
        }
        for (issue in report.issues) {
            if (report.document && issue.severity == Severity.Error) {
                val msg = if (issue.field.isEmpty()) issue.message
                    else "${issue.field}: ${issue.message}"
                addFatal(if (report.source.isEmpty()) msg else "${report.source}: $msg")
                continue
            }
            val key = "${issue.severity.ordinal}\u001F${issue.field}\u001F${issue.message}"
            val idx = groupIndex.getOrPut(key) {
                groups.add(Group(issue.severity, issue.field, issue.message))
                groups.size - 1
            }
            val group = groups[idx]
            group.count++
            if (group.examples.size < EXAMPLES) {
                var example = report.source
                if (issue.value.isNotEmpty()) {
                    val quoted = "\"${elide(issue.value)}\""
                    example = if (example.isEmpty()) quoted else "$example ($quoted)"
                }
                // With no source and no value the example is empty and skipped, so a group can
                // have count 5 and no examples.
                if (example.isNotEmpty() && example !in group.examples) {
                    group.examples.add(example)
                }
            }
        }
    }

    fun addAll(reports: List<ParseReport>) {
        for (report in reports) add(report)
    }

    val imported: Int
        get() = importedCount

    fun setImported(count: Int) {
        importedCount = count
    }

    val failed: Int
        get() = failedCount

    val warned: Int
        get() = warnedCount

    fun hasErrors(): Boolean =
        failedCount > 0 || fatal.isNotEmpty() || groups.any { it.severity == Severity.Error }

    /**
     * Unlike hasErrors, this is also true for warned entries and warning-only groups.
     */
    fun hasProblems(): Boolean =
        failedCount > 0 || warnedCount > 0 || fatal.isNotEmpty() || groups.isNotEmpty()

    /** The counts line, followed by the fatal lines. */
    fun summary(): String = buildString {
        append(vplural(R.plurals.validation_import_imported, importedCount))
        if (failedCount > 0) {
            append(' ')
            append(vplural(R.plurals.validation_import_failed, failedCount))
        }
        if (warnedCount > 0) {
            append(' ')
            append(vplural(R.plurals.validation_import_warned, warnedCount))
        }
        fatal.forEach { append('\n').append(it) }
    }

    /** Detail lines, errors first. [max] lines shown, then a line counting
     *  the groups that did not fit. */
    @JvmOverloads
    fun details(max: Int = 50): String {
        val all = ArrayList<String>()
        for (severity in listOf(Severity.Error, Severity.Warning)) {
            for (group in groups) {
                if (group.severity != severity) continue
                // The break leaves only the inner loop, so errors fill the slots first. With max
                // 50, 60 error groups and 5 warning groups, 50 error lines appear and the "more"
                // line counts 15.
                if (all.size >= max) break
                all.add(detailsLine(group))
            }
        }
        val hidden = groups.size - all.size
        if (hidden > 0) all.add(vplural(R.plurals.validation_import_more, hidden))
        return all.joinToString("\n")
    }

    /** [summary] plus [details]. */
    fun text(): String {
        val d = details()
        // The blank line appears only when there is at least one group line.
        return if (d.isEmpty()) summary() else "${summary()}\n\n$d"
    }

    private fun detailsLine(group: Group): String {
        var text = if (group.field.isEmpty()) group.message else "${group.field}: ${group.message}"
        val examples = group.examples.joinToString(", ")
        // With count 4 and examples "a, b", the count-and-examples string is used; count 1 with no
        // examples leaves the bare text.
        text = when {
            group.count > 1 && group.examples.isNotEmpty() -> vtr(
                R.string.validation_import_count_examples, text, group.count.toString(), examples
            )
            group.count > 1 -> vtr(R.string.validation_import_count, text, group.count.toString())
            group.examples.isNotEmpty() -> vtr(R.string.validation_import_examples, text, examples)
            else -> text
        }
        val tag = if (group.severity == Severity.Error) R.string.validation_import_tag_error
        else R.string.validation_import_tag_warning
        return "${vtr(tag)} $text"
    }

    private companion object {
        const val EXAMPLES = 3       // examples kept per group
        /**
         * A 100-character value becomes its first 64 characters plus "…".
         */
        const val VALUE_CHARS = 64   // chars kept from a quoted value

        /** Crops [text] to [VALUE_CHARS] characters, marking the cut with an ellipsis. */
        fun elide(text: String): String =
            if (text.length <= VALUE_CHARS) text else text.take(VALUE_CHARS) + "…"
    }
}
