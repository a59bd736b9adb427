package io.nekohasekai.sagernet.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.vplural
import io.nekohasekai.sagernet.validation.vtr

class ValidationForm(
    private val fragment: PreferenceFragmentCompat,
    ) : OnPreferenceDataStoreChangeListener {

    class Field {
        internal val key: String
        internal val rule: (String) -> String
        internal val lines: Boolean
        internal var labelText: String? = null
        internal var active: (() -> Boolean)? = null
        internal var gated = false

        // cached(): the verdict is memoized against the last text, so only
        // pure rules (same input, same answer) may opt in.
        internal var pure = false
        internal var lastText: String? = null
        internal var lastMessage: String = ""

        // Surrounding whitespace is trimmed before the rule runs unless raw()
        // is set; `lines` rules apply it per line.
        internal var trim = true

        // warning(): reported, but never blocks a change or validateAll.
        internal var severity = Severity.Error

        internal constructor(key: String, rule: (String) -> String, lines: Boolean) {
            this.key = key
            this.rule = rule
            this.lines = lines
        }

        // label(): names the field in messages instead of its preference title.
        fun label(text: String): Field {
            labelText = text
            return this
        }

        fun onlyIf(condition: () -> Boolean): Field {
            active = condition
            return this
        }

        fun gate() = apply { gated = true }

        fun cached() = apply { pure = true }

        fun raw() = apply { trim = false }

        fun warning() = apply { severity = Severity.Warning }
    }

    private val fields = ArrayList<Field>()
    private val sources = ArrayList<() -> List<FormIssue>>()

    // Issue field name to screen key, for names that normalization in keyFor
    // cannot match.
    private val aliases = HashMap<String, String>()

    var collapsed: ((Preference) -> Boolean)? = null

    // When set, labels of model issues that map to no screen key name this
    // as the place to fix them.
    var unplacedFix: String? = null

    // Cross-field checks no single field's rule can see. A rule returns an
    // empty string or the error message; its marks are the named keys that
    // are currently active.
    class CrossRule(
        val keys: List<String>,
        val severity: Severity,
        val label: String?,
        val check: () -> String,
    )

    private val rules = ArrayList<CrossRule>()

    // Fields the user has changed; until showAll is set only findings on
    // these are marked.
    private val touched = HashSet<String>()
    private var showAll = false

    // Marked issues per key, and the plain summaries replaced by marked ones.
    private val rendered = HashMap<String, List<FormIssue>>()
    private val staticBase = HashMap<String, CharSequence?>()
    private val staticMarked = HashMap<String, CharSequence?>()

    // Returns true when nothing blocks; otherwise marks every finding, brings
    // the first error's field into view and shows one summary dialog.
    fun validateAll(): Boolean {
        showAll = true
        val all = collectSafely()
        try {
            applyMarks(all)
        } catch (e: Exception) {
            Logs.w(e)
        }

        val errors = all.filter { it.issue.severity == Severity.Error }
        if (errors.isEmpty()) return true

        // Reveal before scrolling: only a shown row can be scrolled to.
        errors.firstNotNullOfOrNull { found ->
            found.marks.firstOrNull { fragment.findPreference<Preference>(it) != null }
        }?.let { key ->
            revealer?.invoke(key)
            if (fragment.view != null) {
                val pref = fragment.findPreference<Preference>(key)
                if (pref != null && pref.isShown) fragment.scrollToPreference(key)
            }
        }

        summarize(
            errors.map { it.issue },
            all.filter { it.issue.severity == Severity.Warning }.map { it.issue },
        )
        return false
    }

    // Screens register a reveal handler so validateAll can bring a field that
    // is not currently visible into view.
    var revealer: ((String) -> Unit)? = null

    fun bind(key: String, rule: (String) -> String): Field {
        val field = Field(key, rule, false)
        fields.add(field)
        return field
    }

    // Binding whose value may contain several lines: the rule is applied per
    // line, blanks are skipped, and the message points at the offending line.
    fun bindLines(key: String, rule: (String) -> String): Field {
        val field = Field(key, rule, true)
        fields.add(field)
        return field
    }

    fun addRule(keys: List<String>, severity: Severity = Severity.Error, label: String? = null, check: () -> String) {
        rules.add(CrossRule(keys, severity, label, check))
    }

    fun addAlias(field: String, key: String) {
        aliases[field] = key
    }

    fun addIssueSource(source: () -> List<FormIssue>) {
        sources.add(source)
    }

    // Issues from the model validator, placed on the screen key their field
    // resolves to; unplaced ones keep a label derived from the field path.
    fun addModelIssues(issues: () -> List<Issue>, resolve: (String) -> String? = { null }) {
        addIssueSource {
            val keys = screenKeys()
            issues().map { issue ->
                val key = keyFor(issue.field, keys, resolve)
                FormIssue(
                    issue.severity,
                    if (key.isEmpty()) unplacedLabel(issue.field) else titleOf(key),
                    issue.message,
                    key,
                )
            }
        }
    }

    private fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Logs.w(e)
        }
    }

    // One finding: the issue and every key it should mark.
    class Found(val issue: FormIssue, val marks: List<String>)

    private fun evaluateField(field: Field, text: String): String =
        // An identical value cannot change the verdict of a pure rule.
        if (field.pure && field.lastText == text) field.lastMessage else {
        val message = if (field.lines) lineMessage(field, text) else field.rule(if (field.trim) text.trim() else text)
        if (field.pure) {
            field.lastText = text
            field.lastMessage = message
        }
        message
    }

    private fun activeField(field: Field): Boolean =
        usable(field.key) && (field.active == null || field.active!!())

    // A rule's key takes part while its preference is usable and no field
    // bound to it is switched off by its condition.
    private fun participantActive(key: String): Boolean {
        if (!usable(key)) return false
        return fields.none { it.key == key && it.active?.invoke() == false }
    }

    private fun collect(): List<Found> {
        val found = ArrayList<Found>()

        fields.forEach { field ->
            if (!activeField(field)) return@forEach
            val messages = evaluateField(field, valueOf(field.key))
            if (messages.isEmpty()) return@forEach
            found.add(
                Found(
                    FormIssue(
                        field.severity,
                        field.labelText ?: titleOf(field.key),
                        messages,
                        field.key,
                    ),
                    listOf(field.key),
                ),
            )
        }
        rules.forEach { rule ->
            val active = rule.keys.filter { participantActive(it) }
            // A rule over fields that are all inactive is skipped.
            if (active.isEmpty()) return@forEach
            val messages = rule.check()
            if (messages.isEmpty()) return@forEach
            found.add(
                Found(
                    // The label falls back to the first active key's title.
                    FormIssue(rule.severity, rule.label ?: titleOf(active.first()), messages, active.first()),
                    active,
                ),
            )
        }
        sources.forEach { source ->
            source().forEach { issue ->
                found.add(Found(issue, (listOf(issue.key) + issue.related).filter { it.isNotEmpty() }.distinct()))
            }
        }
        // Drop exact duplicates, then findings whose marks are a strict subset
        // of another finding with the same severity and message; order the
        // rest by the screen position of their first mark.
        val order = screenOrder()
        val distinct = found.distinctBy { Triple(it.issue.severity, it.issue.message, it.marks) }
        return distinct
            .filterNot { candidate ->
                distinct.any {
                    it !== candidate &&
                        it.issue.severity == candidate.issue.severity &&
                        it.issue.message == candidate.issue.message &&
                        it.marks.size > candidate.marks.size &&
                        it.marks.containsAll(candidate.marks)
                }
            }
            .sortedBy { finding -> finding.marks.firstOrNull()?.let { order[it] } ?: Int.MAX_VALUE }
    }

    private fun collectSafely(): List<Found> =
        try {
            collect()
        } catch (e: Exception) {
            Logs.w(e)
            emptyList()
        }

    // The screen's current problems; empty when collecting failed.
    fun issues(): List<FormIssue> = collectSafely().map { it.issue }

    // Mark everything regardless of touch state.
    fun markAll() {
        showAll = true
        try {
            applyMarks(collect())
        } catch (e: Exception) {
            Logs.w(e)
        }
    }

    // Repeated requests before the posted run coalesce into one re-check.
    private var refreshQueued = false

    fun refresh() {
        if (refreshQueued) return
        refreshQueued = true
        handler.post {
            refreshQueued = false
            if (!started) return@post
            try {
                applyMarks(collect())
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
    }

    fun revalidate(key: String) = onFieldChange(key)

    private val handler = Handler(Looper.getMainLooper())
    private var started = false

    fun start() {
        if (started) return
        started = true
        val store = fragment.preferenceManager.preferenceDataStore
        // The settings screens and the editors' cache are both RoomPreferenceDataStores.
        if (store is RoomPreferenceDataStore) {
            store.registerChangeListener(this)
        }
        installGates()
        fragment.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) stop()
            }
        )
    }

    private fun stop() {
        started = false
        handler.removeCallbacksAndMessages(null)
        val store = fragment.preferenceManager.preferenceDataStore
        if (store is RoomPreferenceDataStore) {
            store.unregisterChangeListener(this)
        }
    }

    // A field participates while it is shown (or counted as collapsed) and
    // enabled.
    private fun usable(key: String): Boolean {
        val preference = fragment.findPreference<Preference>(key) ?: return false
        if (!preference.isShown && collapsed?.invoke(preference) != true) return false
        return preference.isEnabled
    }

    // The preference's title, else the key itself.
    private fun titleOf(path: String): String {
        val title = fragment.findPreference<Preference>(path)?.title?.toString()
        if (!title.isNullOrBlank()) return title
        return path
    }

    private fun valueOf(key: String): String {
        val preference = fragment.findPreference<Preference>(key)
        return when (preference) {
            is EditTextPreference -> preference.text ?: ""
            is ListPreference -> preference.value ?: ""
            else -> try {
                // Values stored with other types make getString throw.
                fragment.preferenceManager.preferenceDataStore?.getString(key, null)
                    ?: ""
            } catch (e: Exception) {
                ""
            }
        }
    }

    private fun onFieldChange(key: String) {
        if (!started) return
        touched.add(key)
        // Editing one key of a cross rule touches all of its keys.
        rules.filter { key in it.keys }.forEach { touched.addAll(it.keys) }
        refresh()
    }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        if (key == "profileDirty") return
        handler.post { onFieldChange(key) }
    }

    // ---- gates ----

    // Gated error fields refuse a new value their rule rejects and explain why
    // in a dialog; otherwise the previous listener decides.
    private fun installGates() {
        fields.filter { it.gated && it.severity == Severity.Error }.groupBy { it.key }.forEach { (key, gated) ->
            val preference = fragment.findPreference<Preference>(key) ?: return@forEach
            val previous = preference.onPreferenceChangeListener
            preference.setOnPreferenceChangeListener { pref, newValue ->
                val text = newValue as? String ?: newValue?.toString() ?: ""
                val message = gated.firstNotNullOfOrNull { field ->
                    if (activeField(field)) evaluateField(field, text).takeIf { it.isNotEmpty() } else null
                }
                if (message != null) {
                    showMessage(pref.title?.toString() ?: "", message)
                    false
                } else {
                    previous?.onPreferenceChange(pref, newValue) ?: true
                }
            }
        }
    }

    private fun showMessage(title: String, message: String) {
        val context = fragment.context ?: return
        MaterialAlertDialogBuilder(context)
            .setTitle(if (title.isEmpty()) vtr(R.string.validation_form_title) else title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // ---- marks ----

    private fun applyMarks(found: List<Found>) {
        val marks = HashMap<String, MutableList<FormIssue>>()
        for (finding in found) {
            if (!showAll && finding.marks.none { it in touched }) continue
            for (key in finding.marks) {
                val issues = marks.getOrPut(key) { ArrayList() }
                if (issues.none { it.message == finding.issue.message }) issues.add(finding.issue)
            }
        }
        for (key in rendered.keys + marks.keys) {
            val next: List<FormIssue> = marks[key] ?: emptyList()
            val current = rendered[key] ?: emptyList()
            if (next == current && markIntact(key)) continue
            render(key, next)
        }
    }

    // Whether the marks last rendered for a key are still on its summary.
    private fun markIntact(key: String): Boolean {
        if (rendered[key].isNullOrEmpty()) return true
        val preference = fragment.findPreference<Preference>(key) ?: return true
        val provider = preference.summaryProvider
        if (provider != null) return provider is MarkedSummary
        return preference.summary?.toString() == staticMarked[key]?.toString()
    }

    private fun render(key: String, issues: List<FormIssue>) {
        val preference = fragment.findPreference<Preference>(key)
        if (preference == null) {
            rendered.remove(key)
            return
        }
        if (issues.isEmpty()) rendered.remove(key) else rendered[key] = issues

        // Summaries from a provider are decorated by wrapping the provider.
        val provider = preference.summaryProvider
        if (provider != null) {
            if (provider is MarkedSummary) {
                // Setting it again makes the preference redraw its summary.
                preference.summaryProvider = provider
                return
            }
            if (issues.isNotEmpty()) preference.summaryProvider = MarkedSummary(provider)
            return
        }

        // A summary that differs from the last marked one was set elsewhere
        // and becomes the new base.
        val summary = preference.summary
        if (!staticMarked.containsKey(key) || summary?.toString() != staticMarked[key]?.toString()) {
            staticBase[key] = summary
        }
        val base = staticBase[key]
        if (issues.isEmpty()) {
            staticMarked.remove(key)
            staticBase.remove(key)
            preference.summary = base
            return
        }
        val marked = decorate(base, issues)
        staticMarked[key] = marked
        preference.summary = marked
    }

    // Appends each issue's message to the summary in its severity color.
    private fun decorate(base: CharSequence?, issues: List<FormIssue>): CharSequence? {
        if (issues.isEmpty()) return base
        val context = fragment.context ?: return base
        val builder = SpannableStringBuilder()
        if (!base.isNullOrEmpty()) builder.append(base)
        for (issue in issues) {
            if (builder.isNotEmpty()) builder.append('\n')
            val start = builder.length
            builder.append(issue.message)
            builder.setSpan(
                ForegroundColorSpan(colorOf(context, issue.severity)),
                start,
                builder.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return builder
    }

    private fun summarize(issues: List<FormIssue>, warnings: List<FormIssue>) {
        val context = fragment.context ?: return
        showSummary(context, issues, warnings)
    }

    // ---- keys ----

    // Screen key for an issue field: the resolver's answer, an alias, the
    // field itself, a normalized match (also under the block prefixes), or a
    // key nested under the field; empty when none is on screen.
    fun keyFor(field: String, keys: List<String> = screenKeys(), resolve: (String) -> String? = { null }): String {
        resolve(field)?.let { return it }
        val alias = aliases[field]
        if (alias != null && alias in keys) return alias
        if (field in keys) return field
        for (candidate in listOf(field) + BLOCK_PREFIXES.map { it + field }) {
            val normalized = normalizedKey(candidate)
            keys.firstOrNull { normalizedKey(it) == normalized }?.let { return it }
        }
        return keys.firstOrNull { it.startsWith("$field.") } ?: ""
    }

    private fun screenKeys(): List<String> {
        val screen = fragment.preferenceScreen ?: return emptyList()
        val keys = ArrayList<String>()
        forEachPreference(screen) { preference ->
            preference.key?.let { keys.add(it) }
        }
        return keys
    }

    private fun forEachPreference(group: PreferenceGroup, action: (Preference) -> Unit) {
        for (i in 0 until group.preferenceCount) {
            val preference = group.getPreference(i)
            action(preference)
            if (preference is PreferenceGroup) forEachPreference(preference, action)
        }
    }

    private fun screenOrder(): Map<String, Int> = screenKeys().withIndex().associate { it.value to it.index }

    private fun unplacedLabel(field: String): String {
        if (field.isBlank()) return field
        val fix = unplacedFix ?: return fieldLabel(field)
        return vtr(R.string.validation_form_unplaced, fieldLabel(field), fix)
    }

    // The first failing line is named with its line number; further failures
    // are only counted.
    private fun lineMessage(field: Field, text: String): String {
        var messages = ""
        var errors = 0
        text.split(*charArrayOf()).forEachIndexed { index, rawLine ->
            val line = if (field.trim) rawLine.trim() else rawLine
            if (line.isBlank()) return@forEachIndexed
            val message = field.rule(line)
            if (message.isEmpty()) return@forEachIndexed
            if (errors == 0) {
                messages = vtr(R.string.validation_form_line, (index + 1).toString(), elide(line.trim()), message)
            }
            errors++
        }
        if (errors > 1) {
            val more = vplural(R.plurals.validation_form_more_lines, errors - 1)
            messages = "$messages $more"
        }
        return messages
    }

    // Wraps a preference's own summary provider and appends the marks.
    inner class MarkedSummary(private val base: Preference.SummaryProvider<Preference>) :
        Preference.SummaryProvider<Preference> {

        override fun provideSummary(preference: Preference): CharSequence? =
            decorate(base.provideSummary(preference), rendered[preference.key] ?: emptyList())
    }

    companion object {

        private const val SUMMARY_LINES = 20

        // Block prefixes tried when matching an issue field to a screen key.
        private val BLOCK_PREFIXES = listOf("dial.", "quic.")

        // keyFor's matcher: ignores underscores and case.
        private fun normalizedKey(path: String) = path.replace("_", "").lowercase()

        // Word boundaries for labels of unplaced fields.
        private val CAMEL_BOUNDARY = Regex("")

        // Terms the word split would case wrongly; looked up per whole word.
        private val ACRONYMS = mapOf(
            "tls" to "TLS",
            "utls" to "uTLS",
            "" to "",
            "" to "",
            "alpn" to "ALPN",
            "quic" to "QUIC",
            "udp" to "UDP",
            "tcp" to "TCP",
            "dns" to "DNS",
            "" to "",
            "ipv4" to "",
            "ipv6" to "",
            "http" to "HTTP",
            "" to "",
            "" to "gRPC",
            "" to "",
            "url" to "URL",
            "" to "",
            "uuid" to "UUID",
            "" to "",
            "" to "",
        )

        fun showSummary(context: Context, issues: List<FormIssue>, warnings: List<FormIssue> = emptyList()) {
            val message = StringBuilder(vtr(R.string.validation_form_fix)).append("\n\n")
            appendBullets(message, issues)
            if (warnings.isNotEmpty()) {
                message.append("\n\n").append(vtr(R.string.validation_form_warnings)).append('\n')
                appendBullets(message, warnings)
            }
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.validation_form_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        private fun appendBullets(message: StringBuilder, issues: List<FormIssue>) {
            issues.take(SUMMARY_LINES).joinTo(message, "\n") { "" + issueText(it) }
            if (issues.size > SUMMARY_LINES) {
                message.append('\n').append(vplural(R.plurals.validation_import_more, issues.size - SUMMARY_LINES))
            }
        }

        private fun elide(value: String): String =
            if (value.length <= 40) value else value.take(39) + ""

        // Readable label for a field path, built segment by segment.
        fun fieldLabel(path: String): String =
            path.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString("") { fieldLabelText(it) }

        // One path segment: words from its casing, known terms recased, the
        // first word capitalized; an index suffix is kept as is.
        private fun fieldLabelText(label: String): String {
            val head = label.substringBefore('[')
            val words = CAMEL_BOUNDARY.replace(head, "$1_$2").split(*charArrayOf()).filter { it.isNotEmpty() }
            val text =
                words.mapIndexed { i, word ->
                    ACRONYMS[word.lowercase()]
                        ?: word.lowercase().let {
                            if (i == 0 && it.isNotEmpty()) it[0].uppercaseChar() + it.substring(1) else it
                        }
                }.joinToString(" ")
            return text + label.substring(head.length)
        }

        fun issueText(issue: FormIssue): String =
            if (issue.label.isEmpty()) issue.message
            else vtr(R.string.validation_form_issue, issue.label, issue.message)

        fun colorOf(context: Context, severity: Severity): Int =
            if (severity == Severity.Error) {
                MaterialColors.getColor(context, R.attr.colorError, -5036514)
            } else {
                context.getColor(R.color.material_orange_700)
            }
    }
}
