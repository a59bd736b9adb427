/*
 * Shows the end of a log file in a scrolling text view, adds new records as they arrive, and lets
 * the user filter, style and export them. followLog polls the tail on an IO thread and hands each
 * batch to appendLines, which queues it in held; releaseHeld then moves held records into lines
 * and appends the ones passing the filter to the view's editable text. While the user is scrolled
 * away from the bottom, follow is false, so records wait in held and the jump button shows how
 * many are pending. A filter change goes through applySearch and rebuildView, which redraw the
 * whole view from lines. Both queues are kept under MAX_CHARS, and resetView must run before
 * followLog starts so the tail, buffers and view begin together.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.text.LineBreaker
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutLogcatBinding
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColor
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ktx.startFilesForResult
import io.nekohasekai.sagernet.widget.applyInsetMargin
import io.nekohasekai.sagernet.widget.applyInsetPadding
import io.nekohasekai.sagernet.widget.applyListInsets
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import moe.landaro.nb4a.utils.CoreLog
import moe.landaro.nb4a.utils.LogExport
import moe.landaro.nb4a.utils.SendLog

/**
 * Owns the buffers as plain fields that are only touched on the main thread; only the poll itself
 * runs on an IO thread.
 */
class LogcatFragment : ToolbarFragment(R.layout.layout_logcat), Toolbar.OnMenuItemClickListener {

    /**
     * One log record and whether it passes the current filter
     */
    class LogLine(val text: String, var visible: Boolean)

    /**
     * Bound in onViewCreated, so no member that reads it may run before the view exists.
     */
    lateinit var binding: LayoutLogcatBinding

    /**
     * This first instance is replaced straight away by resetView in onViewCreated.
     */
    private var tail = LogTail(CoreLog.file, INITIAL_BYTES)

    /**
     * Bumped by [resetView] so a batch read from the previous tail is discarded
     */
    private var tailGeneration = 0

    /**
     * Records already released to the view, including those hidden by the filter, so the filter
     * can be re-applied without re-reading the file
     */
    private val lines = ArrayDeque<LogLine>()
    /**
     * Sum of text length plus one per record, counting the newline that separates records in the
     * view; compared against MAX_CHARS.
     */
    private var linesChars = 0

    /**
     * Records that arrived while not following, shown once released
     */
    private val held = ArrayDeque<String>()
    /**
     * Counted the same way as linesChars, plus one per record.
     */
    private var heldChars = 0
    /**
     * True while the view is pinned to the bottom; new records then go straight to the screen
     * instead of waiting in held.
     */
    private var follow = true

    /**
     * Wakes the follow loop before its poll interval ends
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Enabled only while the filter bar is shown, so Back closes the filter first and otherwise
     * falls through to the usual handling.
     */
    private val closeFilter = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = setFilterVisible(false)
    }

    /**
     * Debounces filter edits so typing does not rebuild the view on every keystroke
     */
    private val applySearchLater = Runnable { applySearch() }

    /**
     * Null means no filter, and matches then accepts every line.
     */
    private var search: Regex? = null
    /**
     * Both hit colours are picked from the night-mode setting in onViewCreated.
     */
    private var hitBackground = 0
    private var hitForeground = 0
    private lateinit var highlighter: LogHighlighter
    /**
     * Original colours of the search field, put back once a pattern compiles again after an error.
     */
    private var searchTextColors: ColorStateList? = null
    private var filterVisible = false
    /**
     * Kept in pixels, as read from textSize before any saved size is applied.
     */
    private var defaultTextSize = 0f
    /**
     * Pixels, converted from BOTTOM_SLACK_DP.
     */
    private var bottomSlack = 0

    /**
     * Always ends in applySearch: a hidden bar counts as an empty filter, so closing it removes
     * the filter without erasing the typed text.
     */
    private fun setFilterVisible(visible: Boolean, focus: Boolean = true) {
        filterVisible = visible
        binding.logFilterBar.visibility = if (visible) View.VISIBLE else View.GONE
        closeFilter.isEnabled = visible
        toolbar?.menu?.findItem(R.id.action_log_filter)?.setTitle(
            if (visible) R.string.log_filter_hide else R.string.log_filter
        )
        // focus is false on state restore, so the keyboard does not pop up on its own.
        if (visible && focus) {
            binding.logSearch.requestFocus()
            // Show the keyboard on the next frame
            binding.logSearch.post {
                context?.getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(binding.logSearch, InputMethodManager.SHOW_IMPLICIT)
            }
        } else if (!visible) {
            hideKeyboard()
            binding.logSearch.clearFocus()
        }
        applySearch()
    }

    private fun hideKeyboard() {
        context?.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(binding.logSearch.windowToken, 0)
    }

    /**
     * Empty filter shows every line, a pattern that does not compile keeps the previous one and
     * flags the field.
     */
    private fun applySearch() {
        binding.logSearch.removeCallbacks(applySearchLater)
        // The field keeps its text while hidden, but a hidden filter is treated as empty here.
        val text = if (filterVisible) binding.logSearch.text?.toString().orEmpty() else ""
        val compiled = if (text.isEmpty()) {
            null
        } else try {
            // In plain mode the text is quoted, so characters such as "." or "(" match themselves.
            Regex(
                if (binding.logSearchRegex.isChecked) text else Pattern.quote(text),
                if (binding.logSearchCase.isChecked) emptySet() else setOf(RegexOption.IGNORE_CASE),
            )
        } catch (e: PatternSyntaxException) {
            // The early return leaves search and the view unchanged, so the last valid filter
            // stays in effect.
            binding.logSearch.setTextColor(ERROR_TEXT_COLOR)
            TooltipCompat.setTooltipText(binding.logSearch, e.description)
            return
        }
        searchTextColors?.let { binding.logSearch.setTextColor(it) }
        TooltipCompat.setTooltipText(binding.logSearch, null)

        // Skips the full rebuild when the compiled filter equals the current one, for example
        // after typing a character and deleting it again before the debounce fires.
        if (compiled?.pattern == search?.pattern && compiled?.options == search?.options) return
        search = compiled

        // Fold the held records into the buffer, the rebuild shows them all
        for (text in held) {
            lines.addLast(LogLine(text, true))
            linesChars += text.length + 1
        }
        held.clear()
        heldChars = 0
        // The count of visible lines dropped is ignored, because the whole view is redrawn next.
        trimLines()
        rebuildView()
    }

    private fun updateStatus() {
        // Shows matching over total buffered records, such as "3 / 120", only while a filter is
        // active.
        binding.logMatchCount.text =
            if (search == null) "" else "${lines.count { it.visible }} / ${lines.size}"
        val pending = held.size
        binding.logJumpLatest.visibility = if (follow) View.GONE else View.VISIBLE
        binding.logJumpLatest.text = if (pending == 0) {
            getString(R.string.log_jump_latest)
        } else {
            resources.getQuantityString(R.plurals.log_jump_latest_new, pending, pending)
        }
    }

    /**
     * Rebuilds from the whole buffer, so it costs one regex pass per buffered record.
     */
    private fun rebuildView() {
        val builder = SpannableStringBuilder()
        for (line in lines) {
            // Refreshes each record's flag so that trimLines and removeLeadingLines keep counting
            // the same lines as the view.
            line.visible = matches(line.text)
            if (line.visible) appendStyled(builder, line.text)
        }
        // Whatever is held is already inside the rebuild just made
        follow = true
        binding.textview.setText(builder, TextView.BufferType.EDITABLE)
        scrollToBottom()
        updateStatus()
    }

    private fun appendStyled(builder: SpannableStringBuilder, text: String) {
        // Records are separated, not terminated, by newlines, so the document never ends in one;
        // removeLeadingLines relies on this.
        if (builder.isNotEmpty()) builder.append('\n')
        val start = builder.length
        builder.append(text)
        // Base styling is painted first and the search hits are layered on top of it.
        highlighter.paint(builder, start, text)
        search?.let { regex ->
            var hits = 0
            for (match in regex.findAll(text)) {
                // Caps highlighting at MAX_LINE_HITS per record, so a very broad pattern cannot
                // add unbounded spans.
                if (hits >= MAX_LINE_HITS) break
                // Empty matches, such as "a*" against "bcd", would give zero-width spans and are
                // skipped.
                if (match.value.isEmpty()) continue
                val from = start + match.range.first
                // range.last is inclusive, so one is added for the exclusive span end: a match at
                // 3..5 covers start+3 to start+6.
                val to = start + match.range.last + 1
                // Paint the hit's text colour as well as its background
                builder.setSpan(
                    BackgroundColorSpan(hitBackground),
                    from,
                    to,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                builder.setSpan(
                    ForegroundColorSpan(hitForeground),
                    from,
                    to,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                hits++
            }
        }
    }

    /** Lets the user pick the log text size; 0 keeps the view's default size */
    private fun pickFontSize() {
        // 0 stands for the view's default size.
        val current = DataStore.configurationStore.getInt("logFontSize", 0)
        val labels = FONT_SIZES.map {
            if (it == 0) getString(R.string.setting_default) else "$it"
        }
        // indexOf gives -1 for a stored size that is not in FONT_SIZES, so the dialog then checks
        // the default entry.
        val checked = FONT_SIZES.indexOf(current).coerceAtLeast(0)
        MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.log_font_size)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                val value = FONT_SIZES[which]
                if (value == 0) {
                    // Removing the key makes later reads fall back to 0, the default.
                    DataStore.configurationStore.remove("logFontSize")
                } else {
                    DataStore.configurationStore.putInt("logFontSize", value)
                }
                applyFontSize()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun applyFontSize() {
        val size = DataStore.configurationStore.getInt("logFontSize", 0)
        if (size > 0) {
            binding.textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        } else {
            // textSize is in pixels, so the captured default is put back with the pixel unit.
            binding.textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
        }
    }

    /**
     * Moves the held records into the buffer and onto the screen, and resumes following
     */
    private fun releaseHeld() {
        // Set first, so the layout listener keeps the view pinned even on the early return.
        follow = true
        if (held.isEmpty()) {
            scrollToBottom()
            updateStatus()
            return
        }
        val builder = SpannableStringBuilder()
        for (text in held) {
            val visible = matches(text)
            if (visible) appendStyled(builder, text)
            // The buffer keeps every record, the view only draws the ones passing the filter -
            // otherwise changing it later could not bring a hidden line back
            lines.addLast(LogLine(text, visible))
            linesChars += text.length + 1
        }
        held.clear()
        heldChars = 0
        // Appended to the existing text instead of rebuilding, so only the new records are styled.
        val document = document()
        if (builder.isNotEmpty()) {
            // Same separator rule as appendStyled, joining the new block to the old text.
            if (document.isNotEmpty()) document.append('\n')
            document.append(builder)
        }
        // The view only holds visible records, so the number of visible records trimmed equals the
        // number of leading view lines to drop: trimming 5 records of which 2 were visible removes
        // 2 lines.
        removeLeadingLines(document, trimLines())
        scrollToBottom()
        updateStatus()
    }

    private fun matches(text: String): Boolean {
        val regex = search ?: return true
        return regex.containsMatchIn(text)
    }

    private fun appendLines(lines: List<String>) {
        for (line in lines) {
            // Blank records are dropped before they are counted anywhere.
            if (line.isBlank()) continue
            // Cut overly long single records short
            val text = if (line.length > MAX_LINE_CHARS) {
                "TRUNCATED LONG LOG: ${line.take(1000)}..."
            } else {
                line
            }
            held.addLast(text)
            heldChars += text.length + 1
        }
        // Trims held even when it is about to be released, so neither queue passes MAX_CHARS.
        trimHeld()

        if (follow) releaseHeld() else updateStatus()
    }

    private fun document(): Editable {
        // editableText is null when the view's text was not set as editable, so an empty editable
        // text is installed first.
        binding.textview.editableText?.let { return it }
        binding.textview.setText("", TextView.BufferType.EDITABLE)
        return binding.textview.editableText
    }

    private fun scrollRange(): Int {
        // Scroll range is content height minus the inner viewport: content 3000 px in a 1000 px
        // view with 40 and 60 px padding gives 3000 - 900 = 2100.
        val inner = binding.scroolview.getChildAt(0) ?: return 0
        return max(
            0,
            inner.height - (binding.scroolview.height - binding.scroolview.paddingTop -
                    binding.scroolview.paddingBottom),
        )
    }

    private fun scrollToBottom() = binding.scroolview.scrollTo(0, scrollRange())

    /**
     * Following resumes once the view is scrolled to within [bottomSlack] of the bottom and stops
     * when it is scrolled away from it.
     */
    private fun onScrolled(y: Int) {
        // Within bottomSlack of the end counts as at the bottom, so small rounding offsets do not
        // stop following.
        val at = y >= scrollRange() - bottomSlack
        // Only a change of state does anything, which keeps normal scrolling cheap.
        if (at == follow) return
        follow = at
        // Release on the next frame, if still following by then
        if (at && held.isNotEmpty()) binding.scroolview.post {
            if (follow) releaseHeld()
        }
        updateStatus()
    }

    /**
     * Drops the first [count] lines from the view, for records trimmed out of the buffer
     */
    private fun removeLeadingLines(document: Editable, count: Int) {
        if (count <= 0) return
        var index = 0
        repeat(count) {
            // Each pass finds the next newline after index, so after count passes index sits just
            // past the count-th one: "a\nb\nc" with count 2 deletes "a\nb\n" and leaves "c".
            index = TextUtils.indexOf(document, '\n', index)
            // Fewer newlines than count means every line goes, including the last, which has no
            // newline, so the text is cleared.
            if (index < 0) return document.clear()
            index++
        }
        document.delete(0, index)
    }

    /**
     * Drops the oldest held records until under the limit, always keeping at least one
     */
    private fun trimHeld() {
        // Oldest records go first, and the loop stops at one record, so the newest always
        // survives.
        while (heldChars > MAX_CHARS && held.size > 1) heldChars -= held.removeFirst().length + 1
    }

    /**
     * Returns how many of the dropped records were visible
     */
    private fun trimLines(): Int {
        var dropped = 0
        // Keeps at least one record, and counts how many of those removed were shown in the view.
        while (linesChars > MAX_CHARS && lines.size > 1) {
            val line = lines.removeFirst()
            linesChars -= line.text.length + 1
            if (line.visible) dropped++
        }
        // held is trimmed here too, so both queues stay under the limit whichever path calls this.
        trimHeld()
        return dropped
    }

    internal fun resetView() {
        // followLog compares this value before and after its poll, so a batch read from the old
        // tail is thrown away.
        tailGeneration++
        // Start over from the last INITIAL_BYTES of the file
        tail = LogTail(CoreLog.file, INITIAL_BYTES)
        lines.clear()
        linesChars = 0
        held.clear()
        heldChars = 0
        follow = true
        binding.textview.setText("", TextView.BufferType.EDITABLE)
        binding.textview.clearFocus()
        updateStatus()
        // Wakes the follow loop so the new tail is read at once instead of after up to POLL_MS.
        wake.trySend(Unit)
    }

    private fun updateExportOptions() {
        val menu = toolbar?.menu ?: return
        // Hiding destinations only applies while redacting, so its item is disabled and unchecked
        // otherwise.
        val redacting = DataStore.logExportRedact
        menu.findItem(R.id.action_hide_sensitive)?.isChecked = redacting
        menu.findItem(R.id.action_hide_destinations)?.let {
            it.isEnabled = redacting
            it.isChecked = redacting && hideDestinations
        }
    }

    override fun onMenuItemClick(it: MenuItem): Boolean {
        when (it.itemId) {
            R.id.action_refresh -> resetView()

            R.id.action_log_filter -> setFilterVisible(!filterVisible)

            R.id.action_log_font_size -> pickFontSize()

            R.id.action_share_logs -> {
                // The context and both flags are read on the main thread before the background
                // export starts.
                val context = requireContext()
                val redact = DataStore.logExportRedact
                val redactDomains = hideDestinations
                runOnDefaultDispatcher {
                    try {
                        val file = LogExport.build(context, redact, redactDomains)
                        onMainDispatcher {
                            // The share is named after the exported file without its extension.
                            SendLog.share(context, file, file.name.substringBeforeLast("."))
                        }
                    } catch (e: Exception) {
                        Logs.w(e)
                        onMainDispatcher {
                            safeSnackbar(
                                this@LogcatFragment,
                                context.getString(
                                    R.string.log_export_failed,
                                    e.getReadableMessage(),
                                ),
                            )
                        }
                    }
                }
            }

            // Opens the system save dialog; the result is handled by saveLogs.
            R.id.action_save_logs -> startFilesForResult(saveLogs, LogExport.fileName())

            R.id.action_hide_sensitive -> {
                DataStore.logExportRedact = !DataStore.logExportRedact
                updateExportOptions()
            }

            R.id.action_hide_destinations -> {
                // Kept in the companion, so it outlives the view but is not written to DataStore.
                hideDestinations = !hideDestinations
                updateExportOptions()
            }

            R.id.action_clear_logcat -> {
                runOnDefaultDispatcher {
                    try {
                        // A failure in either step shows the message and skips the reset below.
                        CoreLog.clear()
                        Runtime.getRuntime().exec("/system/bin/logcat -c")
                    } catch (e: Exception) {
                        onMainDispatcher {
                            snackbar(this@LogcatFragment, e.getReadableMessage()).show()
                        }
                        return@runOnDefaultDispatcher
                    }

                    onMainDispatcher {
                        // The view may be gone by the time the clear finishes, and resetView needs
                        // the binding.
                        if (view != null) resetView()
                    }
                }
            }
        }
        return true
    }

    /**
     * Registered as a property initializer, so it is set up before the fragment is created, as
     * registration requires.
     */
    private val saveLogs = registerForActivityResult(SaveDocument(
        "text/plain",
    )) { uri ->
        if (uri == null) return@registerForActivityResult
        // The export runs in the background, so hold only the application context
        val context = requireContext().applicationContext
        val redact = DataStore.logExportRedact
        val redactDomains = hideDestinations
        runOnDefaultDispatcher {
            val error = try {
                val file = LogExport.build(context, redact, redactDomains)
                try {
                    // A null stream throws here and ends up in the error snackbar through the
                    // catch below.
                    context.contentResolver.openOutputStream(uri)!!.use { out ->
                        file.inputStream().use { it.copyTo(out) }
                    }
                } finally {
                    // The built file is deleted whether or not the copy succeeded.
                    file.delete()
                }
                null
            } catch (e: Exception) {
                Logs.w(e)
                e.getReadableMessage()
            }
            onMainDispatcher {
                safeSnackbar(
                    this@LogcatFragment,
                    if (error == null) {
                        context.getString(R.string.log_saved)
                    } else {
                        context.getString(R.string.log_export_failed, error)
                    },
                )
            }
        }
    }

    /**
     * Polls the log tail forever, waking early on [wake]; it ends only when cancelled with the
     * view lifecycle.
     */
    internal suspend fun followLog() {
        while (true) {
            // Both values are captured before suspending, since resetView can replace them on the
            // main thread while the poll runs.
            val generation = tailGeneration
            val document = tail
            // The file is read off the main thread; everything after this runs back on the main
            // thread.
            val result = withContext(Dispatchers.IO) { document.poll() }
            // Drop a batch read from a tail that a reset has replaced
            if (result != null && generation == tailGeneration) {
                // A kept result is handed back to its tail with commit, and only then are its
                // lines added.
                document.commit(result)
                if (result.lines.isNotEmpty()) appendLines(result.lines)
            }
            // Wait for a wake, at most POLL_MS
            withTimeoutOrNull(POLL_MS) { wake.receive() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the filter bar's visibility is saved here.
        outState.putBoolean(STATE_FILTER, filterVisible)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_FILTER)) {
            // Restored without focus, so the keyboard is not shown.
            setFilterVisible(true, false)
        }
    }

    @SuppressLint("RestrictedApi", "WrongConstant")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setTitle(R.string.menu_log)
        toolbar?.inflateMenu(R.menu.logcat_menu)
        toolbar?.setOnMenuItemClickListener(this)
        updateExportOptions()

        binding = LayoutLogcatBinding.bind(view)
        // Simple line breaking costs less to lay out on long log text than the balanced
        // strategies.
        binding.textview.breakStrategy = LineBreaker.BREAK_STRATEGY_SIMPLE
        // Read before applyFontSize so the layout's own size is kept for the default choice.
        defaultTextSize = binding.textview.textSize
        applyFontSize()
        bottomSlack = dp2px(BOTTOM_SLACK_DP)

        val uiNight = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
        hitBackground = if (uiNight) Color.rgb(150, 110, 0) else Color.rgb(255, 225, 90)
        hitForeground = if (uiNight) Color.WHITE else Color.BLACK
        // Captured before any error colour can be set.
        searchTextColors = binding.logSearch.textColors
        binding.textview.setTextColor(
            getColor(view.context, android.R.attr.textColorPrimary,
                binding.textview.currentTextColor)
        )
        highlighter = LogHighlighter(LogPalette.of(binding.textview))

        applyListInsets(binding.scroolview, top = true)
        applyInsetPadding(binding.logFilterBar, right = true)
        applyInsetMargin(
            binding.logJumpLatest, top = true, end = true, bottom = true,
        )

        // Each scroll decides again whether the view is still following.
        binding.scroolview.setOnScrollChangeListener { _, _, y, _, _ -> onScrolled(y) }

        // Keep the view pinned to the bottom while following
        val followBottom = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (follow) scrollToBottom()
        }
        binding.textview.addOnLayoutChangeListener(followBottom)
        binding.scroolview.addOnLayoutChangeListener(followBottom)

        binding.logJumpLatest.setOnClickListener { releaseHeld() }

        binding.logSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                binding.logSearch.removeCallbacks(applySearchLater)
                // Each edit reposts the pending apply, so the filter runs SEARCH_DEBOUNCE_MS after
                // the last keystroke.
                binding.logSearch.postDelayed(applySearchLater, SEARCH_DEBOUNCE_MS)
            }
        })
        binding.logSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            applySearch()
            hideKeyboard()
            true
        }
        binding.logSearch.setOnKeyListener { _, keyCode, event ->
            // Escape closes the filter
            if (keyCode != KeyEvent.KEYCODE_ESCAPE) return@setOnKeyListener false
            // Both key down and key up are consumed, but only key up closes the filter, so it acts
            // once.
            if (event.action == KeyEvent.ACTION_UP) setFilterVisible(false)
            true
        }
        // Toggling regex or case mode recompiles the filter immediately.
        binding.logSearchOptions.addOnButtonCheckedListener { _, _, _ -> applySearch() }

        // Tied to the view lifecycle, so the callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, closeFilter)
        // Resets before the follow loop starts, so the first poll reads a fresh tail.
        resetView()
        viewLifecycleOwner.lifecycleScope.launch {
            // followLog is cancelled when the view stops and restarted when it starts again; the
            // tail and buffers are kept, so reading picks up where it left off.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { followLog() }
        }
    }

    override fun onDestroyView() {
        // Drops a pending debounced apply, which would otherwise touch the binding after the view
        // is gone.
        binding.logSearch.removeCallbacks(applySearchLater)
        super.onDestroyView()
    }

    companion object {
        /**
         * Text colour of the search field while its pattern fails to compile.
         */
        private const val ERROR_TEXT_COLOR = 0xFFE05252.toInt()

        /**
         * Sizes in sp; 0 comes first and means the view's default size.
         */
        private val FONT_SIZES = intArrayOf(0, 10, 11, 12, 13, 14, 16, 18, 20)
        private const val STATE_FILTER = "logFilterVisible"

        /**
         * Longest wait between polls when nothing wakes the loop.
         */
        private const val POLL_MS = 500L

        /**
         * Converted to pixels as bottomSlack.
         */
        private const val BOTTOM_SLACK_DP = 4

        // Limit of characters kept in the buffer and in the held queue each
        private const val MAX_CHARS = 50 * 1024

        /**
         * Records longer than this are cut down in appendLines.
         */
        private const val MAX_LINE_CHARS = 20_000

        // How much of the file's end is read on a fresh start
        private const val INITIAL_BYTES = 50 * 1024

        // Highlighted matches per line at most
        private const val MAX_LINE_HITS = 256

        private const val SEARCH_DEBOUNCE_MS = 150L

        /**
         * Shared by all instances and starts off for each new process.
         */
        private var hideDestinations = false
    }
}
