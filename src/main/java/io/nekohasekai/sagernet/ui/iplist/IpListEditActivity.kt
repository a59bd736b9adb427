/*
 * Edits one stored or new IP list on a single screen: a RecyclerView whose first row is a form
 * header and whose other rows are entries. EditorModel is a ViewModel that holds the form values
 * and the entries. Until an edit begins it holds only a stored count and reads entries page by
 * page; after that it holds every entry in memory. It reports changes by bumping a version flow
 * and by sending page ranges and events through unlimited channels, which the activity collects in
 * lifecycleScope to redraw, rebind loaded pages, warn or finish. Storage, counting and fetching
 * run on Dispatchers.IO, and their results are applied to the model afterwards on the main thread.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sagernet.databinding.LayoutIpListEditBinding
import io.nekohasekai.sagernet.databinding.LayoutIpListEditHeaderBinding
import io.nekohasekai.sagernet.databinding.LayoutIpListEntryBinding
import io.nekohasekai.sagernet.ktx.confirmAction
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListParse
import io.nekohasekai.sagernet.scan.IpListParseResult
import io.nekohasekai.sagernet.ui.ThemedActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import androidx.room.InvalidationTracker

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.scan.IpListsRepo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Removes the observer registered by addStoredObserver; observeStored calls it from a finally
 * block, so the registration ends when its coroutine is cancelled.
 */
private suspend fun IpListEditActivity.observeStoredCleanup(observer: InvalidationTracker.Observer) {
    IpListsRepo.removeObserver(observer)
}

// Signals the channel whenever the stored lists change.
private suspend fun IpListEditActivity.addStoredObserver(signal: Channel<Unit>): InvalidationTracker.Observer {
    // trySend never suspends; with the conflated channel from observeStored, several invalidations
    // before the next read collapse into one pending signal.
    return IpListsRepo.addObserver { signal.trySend(Unit) }
}

/**
 * Starts four collectors in the given scope. The flow and channels live in the model, so a
 * recreated activity picks up whatever was queued while no collector ran.
 */
private fun IpListEditActivity.launchOnCreateJobs(scope: CoroutineScope) {
    scope.launch {
        // A StateFlow delivers its current value at once, so the screen renders on start and again
        // after every bump.
        model.version.collect { render() }
    }
    scope.launch {
        for (range in model.pageLoads) adapter.pageLoaded(range)
    }
    scope.launch {
        for (event in model.events) handle(event)
    }
    scope.launch {
        observeStored()
    }
}

/**
 * Copies an untouched stored list inside the repository without loading its entries; a null result
 * means the copy failed.
 */
private suspend fun IpListEditActivity.saveAsCopy(id: Long, name: String) {
    val copy = withContext(Dispatchers.IO) { IpListsRepo.copyAsUserList(id, name) }
    if (copy == null) {
        warning(getString(R.string.iplist_store_failed))
        return
    }
    // The new list's entry count selects the plural form and is also formatted into the message,
    // together with the new name.
    snackbar(
        resources.getQuantityString(
            R.plurals.iplist_saved,
            copy.entryCount,
            IpListTexts.number(copy.entryCount),
            name,
        )
    ).show()
}

/** Live parse of text for the add dialog: what parsed, and the entries not in the list yet. */
class AddPreview(val parsed: IpListParseResult?, val fresh: List<IpListEntry>)

/** Shows the live parse preview under the add dialog's text field. */
internal fun showAddDialogFeedback(
    fallback: String,
    activity: IpListEditActivity,
    addLayout: TextInputLayout,
    preview: AddPreview,
) {
    val parsed = preview.parsed
    /**
     * A null parse means preview skipped text longer than PREVIEW_CHARS, so the plain hint is
     * shown instead.
     */
    if (parsed == null) {
        addLayout.helperText = fallback
        return
    }
    /**
     * Counts only fresh entries: those not already in the list and not repeated earlier in the
     * typed text.
     */
    var text = activity.quantity(R.plurals.iplist_entries, preview.fresh.size)
    /**
     * Unreadable lines add a second line with their count and samples.
     */
    if (parsed.rejected > 0) text += "\n" + IpListTexts.unreadable(activity, parsed.rejected, parsed.samples)
    addLayout.helperText = text
}

/**
 * Edits one IP list: name, source URL and update interval, the entries in pages of 500, adding
 * entries with a live parse preview, removing entries, fetching from the URL, save or save as a
 * copy. Extra "id": the list to edit, -1 for a new list.
 */
class IpListEditActivity : ThemedActivity() {

    /**
     * One-shot messages from the model to the activity, sent through the events channel and
     * consumed by handle.
     */
    sealed class Event {
        class Warning(val text: String) : Event()
        class Snack(val text: String) : Event()
        object Saved : Event()
    }

    /** The form and the entries being edited; survives configuration changes. */
    class EditorModel : ViewModel() {
        /**
         * -1 marks a list not stored yet; candidate copies it, and save treats a negative id as an
         * add.
         */
        var id = -1L
        var role = IpList.Role.User
        var name = ""
        var url = ""
        var sourceKind = IpList.SourceKind.Manual
        var autoUpdate = false
        var intervalText = ""
        var intervalError = ""
        var nameError = ""
        /**
         * Set by any user edit and cleared only after a successful save; back asks for
         * confirmation only while it is set.
         */
        var dirty = false
        /**
         * Set before any loading starts, so onCreate after a configuration change does not read
         * the list again.
         */
        var started = false
        var storedCount = 0
        /**
         * The stored list as last read; candidate takes relatedTestId, lastUpdate, lastError and
         * the fallback interval from it.
         */
        var header: IpList? = null

        /** Bumped on every change the screen shows. */
        val version = MutableStateFlow(0)
        /**
         * Index ranges of pages whose entries just arrived; the activity turns each into a rebind
         * of those rows.
         */
        val pageLoads = Channel<IntRange>(Channel.UNLIMITED)
        val events = Channel<Event>(Channel.UNLIMITED)
        /**
         * Incremented by storedReloaded; each loadPage call receives the value current when it was
         * launched.
         */
        var pageGeneration = 0
        /**
         * Pages already requested, so scrolling over a missing page launches one load for it;
         * cleared together with the cache.
         */
        val loadingPages = HashSet<Int>()
        val pages: MutableMap<Int, List<IpListEntry>> = PageCache()

        /** All entries in memory once an edit started; null while entries are read page by page. */
        var working: MutableList<IpListEntry>? = null

        /**
         * Row count without the header: the in-memory list size once loaded, otherwise the stored
         * count.
         */
        val count: Int get() = working?.size ?: storedCount

        fun bump() = version.update { it + 1 }

        /** Reads the stored header and entry count of list [id]. */
        fun readStored(id: Long) {
            this.id = id
            started = true
            viewModelScope.launch {
                val list = withContext(Dispatchers.IO) {
                    // The header's entryCount is overwritten with a separate count query before it
                    // is used.
                    IpListsRepo.getIpListHeader(id)?.also { it.entryCount = IpListsRepo.entryCount(id) }
                }
                // A missing list leaves the form at its defaults and reports the problem through
                // events.
                if (list == null) {
                    events.trySend(Event.Warning(getString(R.string.iplist_error_gone)))
                    return@launch
                }
                header = list
                role = list.role
                name = list.name
                url = list.source
                sourceKind = list.sourceKind
                autoUpdate = list.autoUpdate
                // The form shows the stored interval divided by 60, never below 1: 90 gives "1",
                // and 30 also gives "1".
                intervalText = (list.updateInterval / 60).coerceAtLeast(1).toString()
                storedReloaded(list.entryCount)
            }
        }

        /** The stored entries changed: drop the cached pages unless an edit holds them. */
        fun storedReloaded(entryCount: Int) {
            // Drops all cached pages and pending requests, then bumps, so visible rows rebind and
            // request their pages again through entryAt.
            storedCount = entryCount
            pageGeneration++
            pages.clear()
            loadingPages.clear()
            bump()
        }

        /** Loads every entry for editing; false (with a warning) when the list is too large. */
        suspend fun ensureWorking(): Boolean {
            // Already loaded: keep the in-memory list, including unsaved edits.
            if (working != null) return true
            // A new list has nothing stored, so editing starts from an empty list.
            if (id < 0) {
                working = ArrayList()
                return true
            }
            // Lists above MAX_EDITABLE are never loaded whole and stay readable only through the
            // page cache.
            if (storedCount > IpListTexts.MAX_EDITABLE) {
                events.trySend(Event.Warning(getString(R.string.iplist_too_large, IpListTexts.number(IpListTexts.MAX_EDITABLE))))
                return false
            }
            working = withContext(Dispatchers.IO) { ensureWorkingEntries(id) }.toMutableList()
            bump()
            return true
        }

        fun addEntries(fresh: List<IpListEntry>) {
            // Does nothing until ensureWorking has loaded the entries.
            val list = working ?: return
            list.addAll(fresh)
            dirty = true
            bump()
        }

        fun removeEntry(entry: IpListEntry) {
            // Relies on IpListEntry equality; when no equal entry is in memory, nothing is marked
            // dirty or redrawn.
            if (working?.remove(entry) == true) {
                dirty = true
                bump()
            }
        }

        fun replaceEntries(entries: List<IpListEntry>) {
            // Copies the given list, as after a fetch, and marks the form changed.
            working = entries.toMutableList()
            dirty = true
            bump()
        }

        /** The entry at [position], or null while its page is loading. */
        fun entryAt(position: Int): IpListEntry? {
            // With entries in memory the position indexes them directly; an out-of-range position
            // gives null.
            working?.let { return it.getOrNull(position) }
            // Paged lookup: position 1234 is page 2 (1234 / 500) at offset 234.
            val page = position / PAGE
            val entries = pages[page]
            if (entries == null) {
                // Only stored lists are paged. HashSet.add returns false for a page already
                // requested, so each missing page starts one load.
                if (id >= 0 && loadingPages.add(page)) {
                    viewModelScope.launch { loadPage(pageGeneration, this@EditorModel, page, id) }
                }
                return null
            }
            return entries.getOrNull(position % PAGE)
        }

        /** The list as the form describes it, or null (with the field errors set) when invalid. */
        fun candidate(): IpList? {
            // Both errors are recomputed on every call, so a corrected field loses its message.
            nameError = if (name.isBlank()) getString(R.string.iplist_name_required) else ""
            val hours = intervalText.trim().toIntOrNull()
            // The interval is checked only for URL lists with auto update: it must be a whole
            // number of at least 1, and that number times 60 must not exceed MAX_INTERVAL.
            intervalError = if (sourceKind == IpList.SourceKind.Url && autoUpdate &&
                (hours == null || hours < 1 || hours * 60 > IpListTexts.MAX_INTERVAL)
            ) getString(R.string.iplist_interval_invalid, IpListTexts.MAX_INTERVAL / 60) else ""
            if (nameError.isNotEmpty() || intervalError.isNotEmpty()) {
                // Bump so the header rebinds and shows the field errors.
                bump()
                return null
            }
            // Without loaded entries the candidate carries an empty list; save then passes
            // writeEntries false.
            val entries = working ?: emptyList()
            // updateInterval is the parsed number times 60 whenever the text parses, else the
            // stored value, else DEFAULT_INTERVAL; for example "6" gives 360.
            return IpList(
                id = id,
                name = name.trim(),
                relatedTestId = header?.relatedTestId ?: -1,
                role = role,
                sourceKind = sourceKind,
                source = if (sourceKind == IpList.SourceKind.Url) url.trim() else "",
                autoUpdate = sourceKind == IpList.SourceKind.Url && autoUpdate,
                updateInterval = hours?.times(60) ?: header?.updateInterval ?: IpListTexts.DEFAULT_INTERVAL,
                lastUpdate = header?.lastUpdate ?: 0,
                lastError = header?.lastError ?: "",
                entries = entries,
                entryCount = entries.size,
            )
        }

        /**
         * Resolves strings through the application object, since the model holds no activity.
         */
        private fun getString(id: Int, vararg args: Any): String =
            io.nekohasekai.sagernet.ktx.app.getString(id, *args)
    }

    /**
     * Internal so the top-level extension functions in this file can reach the model and the
     * adapter.
     */
    internal val model: EditorModel by viewModels()
    internal val adapter = EntriesAdapter()
    private lateinit var binding: LayoutIpListEditBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutIpListEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.root.findViewById(R.id.toolbar))
        supportActionBar?.run {
            setTitle(R.string.iplist_edit_title)
            setDisplayHomeAsUpEnabled(true)
        }
        // Only the first creation reads the list or sets defaults; a recreated activity keeps the
        // model's state.
        if (!model.started) {
            val id = intent.getLongExtra(EXTRA_ID, -1L)
            // A new list starts with the default interval and an empty in-memory list, so it can
            // be edited at once.
            if (id >= 0) startStored(model, id) else {
                model.started = true
                model.intervalText = (IpListTexts.DEFAULT_INTERVAL / 60).toString()
                model.working = ArrayList()
            }
        }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        // Back is always intercepted, so unsaved changes can be confirmed before leaving.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPressed(this)
            }
        })
        launchOnCreateJobs(lifecycleScope)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ip_list_edit_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> save(false)
            // Prompts for the copy's name, prefilled from the current name; an empty name shows
            // the required-name error.
            R.id.action_save_copy -> IpListTexts.prompt(
                this, item.title, getString(R.string.iplist_name), getString(R.string.iplist_copy_name, model.name),
                validate = { if (it.isEmpty()) getString(R.string.iplist_name_required) else "" },
            ) { name -> saveAsCopyNamed(name) }
            android.R.id.home -> handleBackPressed(null)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Snackbars attach to the coordinator layout.
     */
    override fun snackbarInternal(text: CharSequence): Snackbar =
        Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG)

    /**
     * n both selects the plural form and is formatted into it.
     */
    fun quantity(pluralRes: Int, n: Int): String =
        resources.getQuantityString(pluralRes, n, IpListTexts.number(n))

    fun warning(text: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.iplist_edit_title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Rebinds every row, header included, and rebuilds the options menu after any model change.
     */
    internal fun render() {
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()
        invalidateOptionsMenu()
    }

    internal fun handle(event: Event) {
        when (event) {
            is Event.Warning -> warning(event.text)
            is Event.Snack -> snackbar(event.text).show()
            // Sent only after a successful save, so finishing here never drops unsaved changes.
            Event.Saved -> finish()
        }
    }

    /** Re-reads the stored entry count when the database changes under an untouched list. */
    internal suspend fun observeStored() {
        // CONFLATED keeps at most one pending signal, so a burst of database changes leads to a
        // single count read.
        val signal = Channel<Unit>(Channel.CONFLATED)
        val observer = addStoredObserver(signal)
        try {
            for (unit in signal) {
                val id = model.id
                // Skips new lists and lists already loaded for editing, because the in-memory
                // entries are what the screen shows.
                if (id < 0 || model.working != null) continue
                val count = withContext(Dispatchers.IO) { IpListsRepo.entryCount(id) }
                model.storedReloaded(count)
            }
        } finally {
            // Runs when lifecycleScope cancels the loop, which unregisters the observer.
            observeStoredCleanup(observer)
        }
    }

    /** Parses [text]; [full] parses any size, the typing preview skips very long text. */
    suspend fun preview(text: String, keys: HashSet<String>, full: Boolean): AddPreview {
        // Without full, text over PREVIEW_CHARS is not parsed; the null parse makes the dialog
        // show its fallback hint.
        if (!full && text.length > PREVIEW_CHARS) return AddPreview(null, emptyList())
        val parsed = IpListParse.parseIpListText(text)
        // keys.add returns false for a key already present. This drops entries already in the list
        // and later duplicates within the text, and it adds the fresh keys to the caller's set.
        val fresh = parsed.entries.filter { keys.add(key(it)) }
        return AddPreview(parsed, fresh)
    }

    fun handleBackPressed(callback: OnBackPressedCallback?) {
        // With nothing unsaved the screen closes at once; otherwise it closes only after the
        // discard is confirmed.
        if (!model.dirty) return finish()
        confirmAction(getString(R.string.iplist_edit_title), getString(R.string.iplist_discard_changes), R.string.iplist_discard) {
            finish()
        }
    }

    /** The name for "save as copy". */
    fun saveAsCopyNamed(name: String) {
        // An untouched stored list is copied inside the repository. Anything edited or new is
        // built from the form instead.
        if (!model.dirty && model.id >= 0) {
            lifecycleScope.launch { saveAsCopy(model.id, name) }
            return
        }
        lifecycleScope.launch {
            // The entries must be in memory so they can be written into the copy.
            if (!model.ensureWorking()) return@launch
            val candidate = model.candidate() ?: return@launch
            // The copy is always a new user list with no related test, whatever the source list
            // was.
            candidate.id = -1
            candidate.name = name
            candidate.role = IpList.Role.User
            candidate.relatedTestId = -1
            val ok = withContext(Dispatchers.IO) { storeCandidate(true, candidate, true, candidate.entries) }
            if (!ok) warning(getString(R.string.iplist_store_failed))
            else snackbar(
                resources.getQuantityString(R.plurals.iplist_saved, candidate.entryCount, IpListTexts.number(candidate.entryCount), name),
            ).show()
        }
    }

    private fun save(thenClose: Boolean) {
        // An invalid form stops here, and the header shows its errors.
        val candidate = model.candidate() ?: return
        val add = candidate.id < 0
        // Entries are written only when they were loaded; otherwise writeEntries is false and the
        // candidate's list is empty.
        val writeEntries = model.working != null
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { storeCandidate(add, candidate, writeEntries, candidate.entries) }
            if (!ok) return@launch warning(getString(R.string.iplist_store_failed))
            // Cleared before finishing, so the back handler does not ask; the Saved event then
            // closes the screen through handle.
            model.dirty = false
            model.events.trySend(Event.Saved)
        }
    }

    private fun fetch() {
        // Kind and URL are read before the coroutine starts, so edits made during the fetch do not
        // change what is fetched.
        val kind = model.sourceKind
        val url = model.url.trim()
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) { fetchOutcome(kind, url) }
            if (outcome.error.isNotEmpty()) return@launch warning(outcome.error)
            // A successful fetch replaces every entry and marks the list changed.
            model.replaceEntries(outcome.entries)
            var text = quantity(R.plurals.iplist_entries, outcome.entries.size)
            if (outcome.rejected > 0) text += ", " + IpListTexts.unreadable(this@IpListEditActivity, outcome.rejected, outcome.samples)
            snackbar(text).show()
        }
    }

    /** The add dialog: pasted or typed lines, a live parse preview, then a confirmed add. */
    private fun showAddDialog() {
        lifecycleScope.launch {
            // The whole list must be loaded so fresh entries can be told apart from existing ones.
            if (!model.ensureWorking()) return@launch
            val keys = HashSet<String>()
            // One key per existing entry; see key for what counts as the same entry.
            model.working?.forEach { keys.add(key(it)) }
            val fallback = getString(R.string.iplist_add_hint)
            val layout = TextInputLayout(this@IpListEditActivity).apply {
                hint = getString(R.string.iplist_add_entries)
                helperText = fallback
            }
            val input = TextInputEditText(layout.context).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 3
            }
            layout.addView(input)
            val container = FrameLayout(this@IpListEditActivity).apply {
                setPadding(dp2px(20), dp2px(12), dp2px(20), 0)
                addView(layout)
            }
            val dialog = MaterialAlertDialogBuilder(this@IpListEditActivity)
                .setTitle(R.string.iplist_add_entries)
                .setView(container)
                .setPositiveButton(R.string.iplist_add, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            // Holds the pending debounced preview job, so each keystroke can cancel the previous
            // one.
            val feedback = Ref.ObjectRef<Job?>()
            input.doAfterTextChanged { editable ->
                feedback.element?.cancel()
                val text = editable?.toString().orEmpty()
                feedback.element = lifecycleScope.launch {
                    // Each preview gets its own copy of the keys, because preview adds fresh keys
                    // to the set it receives.
                    scheduleFeedbackSuspend(PREVIEW_DEBOUNCE_MS, this@IpListEditActivity, text, HashSet(keys), fallback, layout)
                }
            }
            dialog.show()
            // Set after show because the dialog's buttons exist only then; replacing the default
            // listener keeps the dialog open after a tap.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                button.isEnabled = false
                // The button is disabled just before, so repeated taps do not start a second add
                // while this one runs.
                val text = input.text?.toString().orEmpty()
                lifecycleScope.launch {
                    addDialogFeedbackSuspend(button, this@IpListEditActivity, text, HashSet(keys), feedback, dialog)
                }
            }
        }
    }

    inner class HeaderHolder(val header: LayoutIpListEditHeaderBinding) : RecyclerView.ViewHolder(header.root) {
        /** Set while the holder fills the fields, so the watchers ignore those edits. */
        var updating = false

        init {
            header.name.addTextChangedListener(NameTextWatcher(this, this@IpListEditActivity))
            header.url.addTextChangedListener(UrlTextWatcher(this, this@IpListEditActivity))
            header.interval.addTextChangedListener(IntervalTextWatcher(this, this@IpListEditActivity))
            // Changing the source kind updates only the model and the source views, not the whole
            // screen.
            header.sourceKind.setOnCheckedStateChangeListener { _, checked ->
                if (updating) return@setOnCheckedStateChangeListener
                model.sourceKind = if (R.id.source_url in checked) IpList.SourceKind.Url else IpList.SourceKind.Manual
                model.dirty = true
                bindSource()
            }
            header.autoUpdate.setOnCheckedChangeListener { _, checked ->
                if (updating) return@setOnCheckedChangeListener
                model.autoUpdate = checked
                model.dirty = true
                bindSource()
            }
            header.fetch.setOnClickListener { fetch() }
            header.addEntries.setOnClickListener { showAddDialog() }
        }

        fun bind() {
            updating = true
            // Text is set only when it differs, so a rebind does not reset the cursor in a field
            // being typed in.
            if (header.name.text?.toString() != model.name) header.name.setText(model.name)
            if (header.url.text?.toString() != model.url) header.url.setText(model.url)
            if (header.interval.text?.toString() != model.intervalText) header.interval.setText(model.intervalText)
            header.sourceKind.check(if (model.sourceKind == IpList.SourceKind.Url) R.id.source_url else R.id.source_manual)
            header.autoUpdate.isChecked = model.autoUpdate
            header.summary.text = IpListTexts.entries(this@IpListEditActivity, model.count)
            // Lists with any role other than User hide source editing and show a note instead.
            val managed = model.role != IpList.Role.User
            header.managedNote.visibility = if (managed) View.VISIBLE else View.GONE
            header.sourceGroup.visibility = if (managed) View.GONE else View.VISIBLE
            bindSource()
            bindErrors()
            updating = false
        }

        fun bindSource() {
            // URL fields appear only for user lists with a URL source; the interval field is
            // enabled only with auto update.
            val remote = model.sourceKind == IpList.SourceKind.Url && model.role == IpList.Role.User
            header.remoteGroup.visibility = if (remote) View.VISIBLE else View.GONE
            header.intervalLayout.isEnabled = model.autoUpdate
        }

        fun bindErrors() {
            header.nameLayout.error = model.nameError.ifEmpty { null }
            header.intervalLayout.error = model.intervalError.ifEmpty { null }
        }
    }

    inner class EntryHolder(val row: LayoutIpListEntryBinding) : RecyclerView.ViewHolder(row.root) {
        fun bind(entry: IpListEntry?) {
            // A null entry is a page still loading: a placeholder is shown and taps on the row are
            // ignored.
            row.address.text = entry?.let { IpListParse.formatEntry(it) } ?: "…"
            val metrics = ArrayList<String>()
            // Latency shows only above 0 and loss only at 0 or above, so negative values are left
            // out.
            if (entry != null && entry.latencyMs > 0) metrics += getString(R.string.scan_value_ms, entry.latencyMs)
            if (entry != null && entry.lossPct >= 0) metrics += getString(R.string.scan_value_percent, entry.lossPct)
            row.metrics.text = metrics.joinToString(" · ")
            row.metrics.visibility = if (metrics.isEmpty()) View.GONE else View.VISIBLE
            row.root.setOnClickListener { view ->
                if (entry == null) return@setOnClickListener
                PopupMenu(this@IpListEditActivity, view).apply {
                    menu.add(R.string.iplist_remove_entry)
                    setOnMenuItemClickListener {
                        lifecycleScope.launch { entryMenuRemoveSuspend(this@IpListEditActivity, entry) }
                        true
                    }
                }.show()
            }
        }
    }

    inner class EntriesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /** A page arrived: rebind its rows (position 0 is the header). */
        fun pageLoaded(range: IntRange) {
            // Model index i is row i + 1: range 500..999 with 700 entries rebinds rows 501 through
            // 700, which is 200 rows.
            val first = range.first + 1
            // A page that starts past the current count has no rows left to rebind.
            if (first > model.count) return
            notifyItemRangeChanged(first, minOf(range.last + 1, model.count) - range.first)
        }

        /**
         * Type 0 is the header at position 0; type 1 is every entry row.
         */
        override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

        /**
         * One extra row for the header.
         */
        override fun getItemCount() = model.count + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) HeaderHolder(LayoutIpListEditHeaderBinding.inflate(inflater, parent, false))
            else EntryHolder(LayoutIpListEntryBinding.inflate(inflater, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderHolder -> holder.bind()
                is EntryHolder -> holder.bind(model.entryAt(position - 1))
            }
        }
    }

    companion object {
        const val EXTRA_ID = "id"
        /**
         * Entries per page when reading a stored list.
         */
        private const val PAGE = 500
        /**
         * Longest text the typing preview parses.
         */
        private const val PREVIEW_CHARS = 200_000
        /**
         * Delay before a typing preview runs.
         */
        private const val PREVIEW_DEBOUNCE_MS = 300L

        /**
         * Entries with the same CIDR and port count as duplicates in the add dialog.
         */
        internal fun key(entry: IpListEntry) = "${entry.cidr} ${entry.port}"

        /**
         * Pass -1 to create a new list.
         */
        fun intent(context: Context, id: Long): Intent =
            Intent(context, IpListEditActivity::class.java).putExtra(EXTRA_ID, id)
    }
}
