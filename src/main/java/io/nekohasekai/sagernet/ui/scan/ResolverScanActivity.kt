/*
 * Edits one resolver scan's settings (base list, stop-after count and concurrency), starts,
 * pauses, resumes or restarts its run, and shows its result list with sorting, selection, copy,
 * export, removal and save-as. ScanModel is a ViewModel that keeps the scan row, the available
 * lists, the loaded results and their sorted form as state flows, with form and sort choices in
 * its SavedStateHandle. The activity collects those flows while STARTED and repaints through
 * render(). Run-state emissions from ScanClient and debounced database invalidations from
 * IpListsRepo both lead to row and result reloads. User actions go through launchAction (the
 * activity's acting flag) or the model's task (its busy flag), so each side runs at most one
 * action at a time.
 */
package io.nekohasekai.sagernet.ui.scan

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.InvalidationTracker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.scan.StartMode
import io.nekohasekai.sagernet.databinding.LayoutResolverScanBinding
import io.nekohasekai.sagernet.databinding.LayoutScanEntryRowBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.ktx.startFilesForResult
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListParse
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import io.nekohasekai.sagernet.scan.IpScansRepo
import io.nekohasekai.sagernet.scan.ScanConfig
import io.nekohasekai.sagernet.ui.SaveDocument
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.ui.iplist.IpListsActivity
import io.nekohasekai.sagernet.widget.applyInsetPadding
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The resolver scan screen: scan settings, the run panel and the result list.
 */
class ResolverScanActivity : ThemedActivity() {

  companion object {

    /** Puts [text] on the clipboard; returns the notice naming how many entries were copied. */
    internal fun copiedText(text: String, count: Int): String {
      // When the clipboard service is unavailable the copy is skipped without error, but the
      // notice text is still returned.
      app.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, text))
      return app.resources.getQuantityString(R.plurals.scan_resolver_copied, count, count)
    }

    /** Delay before a scheduled results reload. */
    private const val RESULTS_RELOAD_MS = 1000L

    /** How long to wait for a just started run to show up. */
    private const val RUN_WAIT_MS = 2000L

    /**
     * Intent extras written by intent() and read in onCreate and onNewIntent.
     */
    private const val EXTRA_SCAN_ID = "scanId"
    private const val EXTRA_FROM_EDITOR = "fromEditor"
    /**
     * SavedStateHandle keys for ScanModel, so these choices survive activity recreation and a
     * restored process.
     */
    private const val KEY_BASE_LIST = "baseList"
    private const val KEY_FORM_FILLED = "formFilled"
    private const val KEY_SORT_COLUMN = "sortColumn"
    private const val KEY_SORT_DESCENDING = "sortDescending"
    private const val KEY_EXPORT_LIST = "exportList"

    /** Sortable result columns; COLUMN_NONE keeps the list's own order. */
    private const val COLUMN_NONE = -1
    /**
     * Column ids shared by sortEntries, cycleSort and the saved sort state; any other value leaves
     * the list unsorted.
     */
    private const val COLUMN_ADDRESS = 0
    private const val COLUMN_PORT = 1
    private const val COLUMN_LOSS = 2
    private const val COLUMN_LATENCY = 3

    /** Most result rows loaded for the on-screen preview. */
    private const val RESULTS_PREVIEW = 50000

    /** Debounce for database table invalidations. */
    private const val TABLES_RELOAD_MS = 300L

    /**
     * Inclusive range checked by both checkConcurrency and save; the presets only fill the
     * dropdown, so typed values are allowed.
     */
    private const val CONCURRENCY_MIN = 1
    private const val CONCURRENCY_MAX = 1000
    private val CONCURRENCY_PRESETS = listOf("8", "16", "32", "64", "128", "256")

    /**
     * Upper bound for the stop-after field; empty text is saved as 0, and a stored value of 0 or
     * less is shown as empty text.
     */
    private const val STOP_AFTER_MAX = 1_000_000

    /** Sorts by the given column; short lists and unknown columns come back as they are. */
    internal fun sortEntries(
        all: List<IpListEntry>, column: Int, descending: Boolean
    ): List<IpListEntry> {
        if (all.size < 2) return all
        if (column == COLUMN_ADDRESS) return sortedBy(all, descending) { addressKey(it.cidr) }
        if (column == COLUMN_PORT) return sortedBy(all, descending) { it.port }
        // A negative loss means no measurement; mapping it to Int.MAX_VALUE puts such rows last
        // when ascending and first when descending.
        if (column == COLUMN_LOSS) return sortedBy(all, descending) {
            if (it.lossPct >= 0) it.lossPct else Int.MAX_VALUE
        }
        // Latency of zero or less is treated as unmeasured, so it sorts with the largest values in
        // the same way as loss.
        if (column == COLUMN_LATENCY) return sortedBy(all, descending) {
            if (it.latencyMs > 0) it.latencyMs else Int.MAX_VALUE
        }
        return all
    }

    /**
     * An address token's textual sort key: address family first, then the address as fixed-width
     * hex, so a plain string compare is the address's order, then the prefix width.
     */
    private fun addressKey(token: String): String {
        // The prefix is optional; without a '/' the whole token is the host, and addressPrefix
        // supplies the full width instead.
        val sep = token.indexOf('/')
        val host = if (sep < 0) token else token.substring(0, sep)
        val v4 = Hosts.parseIpv4(host)
        if (v4 != null) {
            // The family digit "4" sorts before "6", so every IPv4 entry comes before every IPv6
            // entry.
            return "4" + v4.toLong().toString(16).padStart(8, '0') + "/" +
                addressPrefix(sep, token, 32)
        }
        val v6 = Hosts.parseIpv6(host)
        if (v6 != null) {
            val hex = StringBuilder("6")
            // Each byte becomes exactly two hex digits, so the key always has the same length and
            // a string compare matches a numeric compare.
            for (byte in v6) hex.append((byte.toInt() and 0xff).toString(16).padStart(2, '0'))
            return hex.append('/').append(addressPrefix(sep, token, 128)).toString()
        }
        // Tokens that parse as neither family get "9", which sorts after both address families,
        // and are then ordered by their raw text.
        return "9" + token
    }

    private fun addressPrefix(sep: Int, token: String, bareWidth: Int): String =
        (if (sep >= 0) token.substring(sep + 1).toIntOrNull() ?: 0 else bareWidth)
            .toString().padStart(3, '0')

    /**
     * Selection identity: two entries with the same cidr and port share one key and are selected
     * together.
     */
    private fun key(entry: IpListEntry): String = "${entry.cidr}|${entry.port}"

    /**
     * Each selector is evaluated only once per entry by pairing it with the entry before sorting.
     * sortedWith is stable, so ties keep their incoming order in both directions.
     */
    private fun <K : Comparable<K>> sortedBy(
        all: List<IpListEntry>, descending: Boolean, selector: (IpListEntry) -> K
    ): List<IpListEntry> {
        val comparator = compareBy<Pair<K, IpListEntry>> { it.first }
        return all.map { selector(it) to it }
            .sortedWith(if (descending) comparator.reversed() else comparator)
            .map { it.second }
    }

    /**
     * REORDER_TO_FRONT brings a running instance forward instead of stacking a new one, and
     * onNewIntent then handles it.
     */
    fun intent(context: Context, scanId: Long, fromEditor: Boolean): Intent =
        Intent(context, ResolverScanActivity::class.java).putExtra(EXTRA_SCAN_ID, scanId)
            .putExtra(EXTRA_FROM_EDITOR, fromEditor).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
  }

  /**
   * 0 means not yet computed; highlight() fills it on first use.
   */
  private var highlightColor = 0

  /**
   * Registered at construction, as the Activity Result API requires. A null uri means the picker
   * was cancelled.
   */
  private val exportFile = registerForActivityResult(SaveDocument("text/plain")) { uri ->
    if (uri != null) exportTo(uri)
  }

  private val model: ScanModel by viewModels()
  /**
   * Stays -1 until onCreate reads the extra; a negative id finishes the screen.
   */
  private var scanId = -1L

  private var fromEditor = false
  private var binding: LayoutResolverScanBinding? = null
  private var statusColors: ColorStateList? = null
  private val adapter = ResultsAdapter()
  private var listChoices: List<Pair<Long, String>> = emptyList()
  /**
   * Last state emitted by ScanClient.observe; null before the first emission. onRun compares it
   * with each new one.
   */
  private var run: ScanClient.RunState? = null

  /** The latest log lines reported by the run. */
  private var log: List<String> = emptyList()
  /**
   * True while a launchAction block runs. render() disables buttons from it, and close() refuses
   * to act during it.
   */
  private var acting = false
  /**
   * Set just before finish() so that a later back press or gone emission does not run the close
   * logic again.
   */
  private var closing = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ScannerUi.launchDone()
    val binding = LayoutResolverScanBinding.inflate(layoutInflater).also { this.binding = it }
    setContentView(binding.root)
    setSupportActionBar(binding.root.findViewById(R.id.toolbar))
    supportActionBar?.run {
      setTitle(R.string.scan_resolver_title)
      setDisplayHomeAsUpEnabled(true)
      setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
    }
    scanId = intent.getLongExtra(EXTRA_SCAN_ID, -1L)
    fromEditor = intent.getBooleanExtra(EXTRA_FROM_EDITOR, false)
    // An invalid id leaves before any views are wired or the model is attached.
    if (scanId < 0L) return finish()
    binding.content.applyInsetPadding(end = true)
    binding.runPanel.applyInsetPadding(top = true, end = true, bottom = true)
    statusColors = binding.status.textColors
    setupSettings()
    setupResults()
    binding.startButton.setOnClickListener { startClicked() }
    binding.pauseButton.setOnClickListener { pauseClicked() }
    // Back presses go through close() so that unsaved form changes are saved or confirmed first.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        close()
      }
    })
    // attach is a no-op after the first call, so a recreated activity reuses the loads already
    // done by the surviving model.
    model.attach(scanId)
    lifecycleScope.launch {
      // The collectors are cancelled on stop and restarted on each start; started() reloads
      // everything on every start except the first.
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        model.started()
        launch {
          ScanClient.observe(scanId).collect { run -> onRun(run) }
        }
        launch {
          model.row.collect { row -> if (row != null) onRow(row) }
        }
        launch {
          // gone turns true when the row no longer exists or is not a resolver scan; the screen
          // then closes without saving.
          model.gone.collect { gone ->
            if (gone) {
              closing = true
              finish()
            }
          }
        }
        launch {
          model.busy.collect { render() }
        }
        launch {
          model.lists.collect { lists -> if (lists != null) showLists(lists) }
        }
        launch {
          model.results.collect { results -> showResults(results) }
        }
        launch {
          model.shown.collect { shown -> adapter.submit(shown) }
        }
        launch {
          // Each channel event is received once; events sent while stopped wait in the buffer
          // until the next start.
          for (event in model.events) show(event)
        }
      }
    }
  }

  override fun onSupportNavigateUp(): Boolean {
    close()
    return true
  }

  /**
   * A different scan id opens its own screen. Clearing the flags drops REORDER_TO_FRONT so this
   * instance is not reused for it. Negative ids are ignored.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    ScannerUi.launchDone()
    val incoming = intent.getLongExtra(EXTRA_SCAN_ID, -1L)
    // For the same scan only the intent and the fromEditor flag are updated; the form and the run
    // stay as they are.
    if (incoming == scanId) {
      setIntent(intent)
      fromEditor = intent.getBooleanExtra(EXTRA_FROM_EDITOR, false)
      return
    }
    if (incoming >= 0L) startActivity(Intent(intent).setFlags(0))
  }

  /**
   * Requires binding, which onCreate sets before anything can show a snackbar.
   */
  override fun snackbarInternal(text: CharSequence): Snackbar =
    Snackbar.make(binding!!.content, text, Snackbar.LENGTH_LONG)

  /** Leaves the screen, saving a changed form first and asking when that fails. */
  private fun close() {
    // Runs as an action so it cannot overlap start, resume or use-as-resolvers.
    if (closing || acting) return
    launchAction {
      val row = model.row.value
      // With no row loaded, or no edits, the screen closes without writing anything.
      if (row == null || !isDirty(row)) {
        closing = true
        finish()
        return@launchAction
      }
      val error = save()
      if (error.isEmpty()) {
        closing = true
        finish()
        return@launchAction
      }
      // On a failed save the user chooses between leaving without saving and staying; declining
      // keeps the screen open with the edits.
      if (!ScannerUi.ask(
          this, getString(R.string.scan_resolver_title), getString(R.string.scan_resolver_not_saved, error)
        )
      ) {
        return@launchAction
      }
      closing = true
      finish()
    }
  }

  private fun onRow(row: IpScan) {
    // formFilled lives in saved state, so the form is filled from the row only once per model.
    // Later row reloads and recreations keep the user's edits.
    if (!model.formFilled) {
      model.formFilled = true
      fillForm(row)
    }
    supportActionBar?.subtitle = row.name
    render()
  }

  private fun onRun(state: ScanClient.RunState?) {
    val previous = run
    run = state
    val running = state?.running == true
    // A change of the running flag or status means the row and results moved on.
    if (previous == null || previous.running != running || previous.status != state?.status) {
      model.reloadRow()
      model.scheduleResultsReload()
      // When the run is no longer running, lists marked stale during it are reloaded.
      if (!running) model.runStopped()
    }
    // A stopped state with an empty log keeps the previous lines, so the last output stays visible
    // after the run ends.
    if (state != null && (running || state.log.isNotEmpty())) log = state.log
    render()
  }

  private fun setupSettings() {
    binding?.manageLists?.setOnClickListener {
      // Passes the current base list so the lists screen can select it.
      startActivity(Intent(this, IpListsActivity::class.java).putExtra("selectListId", model.baseListId))
    }
    binding?.baseList?.setOnItemClickListener { _, _, index, _ ->
      listChoices.getOrNull(index)?.let { model.baseListId = it.first }
    }
    // The hint shows the default concurrency, but an empty field still fails validation.
    binding?.concurrencyLayout
      ?.setPlaceholderText(IpScan.defaultConfig(IpScan.Kind.Resolver).concurrency.toString())
    binding?.concurrency?.setAdapter(
      ArrayAdapter(
        this,

        android.R.layout.simple_list_item_1,
        CONCURRENCY_PRESETS,
      )
    )
    // Both fields are validated on each edit, so their error text follows the typing.
    binding?.stopAfter?.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        checkStopAfter()
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    binding?.concurrency?.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        checkConcurrency()
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
  }

  private fun fillForm(row: IpScan) {
    model.baseListId = row.baseListId
    showBaseList()
    val stopAfter = row.config.stopAfter
    binding?.stopAfter?.setText(if (stopAfter > 0) stopAfter.toString() else "")
    // Passing false stops the dropdown from filtering and popping up for this programmatic text.
    binding?.concurrency?.setText(row.config.concurrency.toString(), false)
    checkForm()
  }

  private fun showLists(lists: List<IpList>) {
    val all =
      buildList {
        // The placeholder comes first and maps to -1, which stands for no base list.
        add(-1L to getString(R.string.scan_resolver_select_list))
        // This scan's own result list is not offered as a base list.
        for (it in lists) {

          if (it.role == IpList.Role.ScanResult && it.relatedTestId == scanId) continue
          add(it.id to resources.getQuantityString(R.plurals.scan_resolver_list_entries, it.entryCount, it.name, it.entryCount))
        }
      }
    listChoices = all
    binding?.baseList?.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, all.map { it.second }))
    showBaseList()
  }

  private fun showBaseList() {
    // Falls back to the placeholder when the stored id is not offered, for example when that list
    // is gone, and does nothing before the lists have loaded. model.baseListId itself is not
    // changed here.
    val choice = listChoices.firstOrNull { it.first == model.baseListId } ?: listChoices.firstOrNull() ?: return
    binding?.baseList?.setText(choice.second, false)
  }

  private fun startClicked() {
    launchAction { startFromBeginning() }
  }

  /**
   * Order: save any edits, re-read the row, confirm with the user, start, wait for the run to
   * appear, then reload. Any failed step stops the sequence.
   */
  private suspend fun startFromBeginning(): Unit {
    if (!saveIfDirty()) {

      return
    }
    val row = model.freshRow() ?: return
    if (!ScannerUi.confirmStartOver(this, row)) {

      return
    }
    // Captured before starting so awaitRun can tell a new state from the one already held.
    val before = run
    if (ScannerUi.startScan(this, scanId, StartMode.FromInitial)) awaitRun(before)
    model.reloadRow()
  }

  /** Pause on a live run; resume on a paused or stopped row. */
  private fun pauseClicked() {
    // A live run is paused directly. Any other case goes through the save and resume path as a
    // guarded action.
    if (run?.running == true) {
      ScanClient.pause(scanId)

    } else launchAction {
      if (!saveIfDirty()) {

        return@launchAction
      }
      val row = model.freshRow() ?: return@launchAction
      val before = run
      // A row that cannot be resumed is only reloaded, so that the buttons reflect its current
      // state.
      if (!ScannerUi.isResumable(row)) {

        return@launchAction model.reloadRow()
      }
      if (ScannerUi.startScan(this, scanId, StartMode.Resume)) awaitRun(before)
      model.reloadRow()
    }
  }

  private suspend fun awaitRun(before: ScanClient.RunState?): Unit {
    // Waits at most RUN_WAIT_MS for an emission whose identity differs from before, which keeps
    // acting set until the run shows up. A timeout is ignored.
    if (run?.running != true) withTimeoutOrNull(RUN_WAIT_MS) {
      ScanClient.observe(scanId).first { it !== before }
    }
  }

  /**
   * Returns false, without saving, when the row is unknown or a field is invalid; invalid fields
   * already show their errors. A failed store shows a notice.
   */
  private suspend fun saveIfDirty(): Boolean {
    val row = model.row.value ?: return false
    if (!isDirty(row)) return true
    if (!checkForm()) {

      return false
    }
    val error = save()
    if (error.isEmpty()) return true
    ScannerUi.notice(this, getString(R.string.scan_resolver_title), error)
    return false
  }

  /** Saves the form to the row; returns an error message, or an empty string on success. */
  private suspend fun save(): String {
    val row = model.row.value ?: return getString(R.string.scan_resolver_gone)
    val config = row.config.copy()
    val stop = stopAfterText()
    // Empty stop-after text saves as 0; only non-empty text is parsed and range-checked.
    config.stopAfter = 0
    if (stop.isNotEmpty()) {
      val stopAfter = stop.toIntOrNull()
      if (stopAfter == null || stopAfter !in 0..STOP_AFTER_MAX) {

        checkForm()
        return getString(R.string.scan_resolver_stop_after_invalid, 0, STOP_AFTER_MAX)
      }
      config.stopAfter = stopAfter
    }
    val concurrency = concurrencyText().toIntOrNull()
    if (concurrency == null || concurrency !in CONCURRENCY_MIN..CONCURRENCY_MAX) {
      checkForm()
      return getString(R.string.scan_resolver_concurrency_invalid, CONCURRENCY_MIN, CONCURRENCY_MAX)
    }
    config.concurrency = concurrency
    // The engine check comes after field validation, so invalid input is reported even while
    // running. A running engine blocks the save.
    if (model.engineRunning()) {
      return getString(R.string.scan_resolver_pause_first)
    }
    return model.saveSettings(model.baseListId, config)
  }

  private fun stopAfterText(): String = binding?.stopAfter?.text?.toString()?.trim().orEmpty()

  private fun concurrencyText(): String = binding?.concurrency?.text?.toString()?.trim().orEmpty()

  private fun isDirty(row: IpScan): Boolean {
    if (model.baseListId != row.baseListId) {
      return true
    }
    // Empty stop-after text counts as 0. Text that does not parse becomes null, which never equals
    // the stored value and so marks the form dirty; for example, a stored 0 with "" is clean, but
    // "abc" is dirty and its save then fails.
    val stopAfter = stopAfterText().let { if (it.isEmpty()) 0 else it.toIntOrNull() }
    if (stopAfter != row.config.stopAfter) {

      return true
    }
    return concurrencyText().toIntOrNull() != row.config.concurrency
  }

  /** Runs [block] with the action buttons disabled ([acting]) until it finishes. */
  private fun launchAction(block: suspend () -> Unit) {
    // A call made while another action runs is dropped, not queued.
    if (acting) return
    acting = true
    render()
    lifecycleScope.launch {
      // finally clears acting even when the block throws or the scope is cancelled, so the buttons
      // cannot stay disabled.
      try {
        block()
      } finally {
        acting = false
        render()
      }
    }
  }

  private fun checkForm(): Boolean {
    // Every field validates every pass, so all errors show at once.
    val stopOk = checkStopAfter()
    val concurrencyOk = checkConcurrency()

    return concurrencyOk && stopOk
  }

  private fun checkStopAfter(): Boolean {
    val text = stopAfterText()
    // Empty text is valid. Otherwise the text must parse as an Int in 0..STOP_AFTER_MAX, so "-1"
    // and values past Int range both fail.
    val ok = text.isEmpty() || text.toIntOrNull()?.let { it in 0..STOP_AFTER_MAX } == true
    binding?.stopAfterLayout?.error = if (ok) null else rangeError(0, STOP_AFTER_MAX)
    return ok
  }

  private fun rangeError(min: Int, max: Int): String = getString(R.string.scan_resolver_range, min, max)

  // ------------------------------- results -------------------------------

  /** What one load handed the panel: the list, its whole entry count and the loaded rows. */
  class Results(val listId: Long, val count: Int, val entries: List<IpListEntry>)

  class EntryHolder(val binding: LayoutScanEntryRowBinding) : RecyclerView.ViewHolder(binding.root)

  /** The result rows; tapping a row toggles its selection, which is kept by entry key. */
  inner class ResultsAdapter : RecyclerView.Adapter<EntryHolder>() {

    private var entries: List<IpListEntry> = emptyList()

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryHolder =
      EntryHolder(LayoutScanEntryRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)).also { holder ->
        holder.itemView.setOnClickListener {
          // NO_POSITION occurs while the list is being re-laid out; such a tap is ignored.
          val position = holder.bindingAdapterPosition
          if (position == RecyclerView.NO_POSITION) return@setOnClickListener
          val id = key(entries[position])
          // remove returns false when the key was absent, so the tap adds it instead: a toggle.
          if (!model.selection.remove(id)) model.selection.add(id)
          notifyItemChanged(position)
        }
      }

    override fun onBindViewHolder(holder: EntryHolder, position: Int) {
      val entry = entries[position]
      val binding = holder.binding
      binding.address.text = entry.cidr
      // The same sentinels as in sorting: port 0, a negative loss and a latency of zero or less
      // are left blank.
      binding.port.text = if (entry.port > 0) entry.port.toString() else ""
      binding.first.text = entry.lossPct.takeIf { it >= 0 }?.let { getString(R.string.scan_value_percent, it) } ?: ""
      binding.second.text = entry.latencyMs.takeIf { it > 0 }?.let { getString(R.string.scan_value_ms, it) } ?: ""
      holder.itemView.setBackgroundColor(if (key(entry) in model.selection) highlight() else Color.TRANSPARENT)
    }

    /** The selected rows in list order. */
    fun selectedInOrder(): List<IpListEntry> = when {
      model.selection.isEmpty() -> emptyList()
      else -> entries.filter { key(it) in model.selection }
    }

    @SuppressLint("NotifyDataSetChanged") // the whole preview may have changed
    fun submit(entries: List<IpListEntry>) {
      this.entries = entries
      notifyDataSetChanged()
      // render() runs after the swap because the result buttons depend on itemCount.
      render()
    }

  }

  private fun highlight(): Int {
    if (highlightColor == 0) {

      // The accent at alpha 48 of 255, composited over the surface color, gives an opaque tint
      // that is cached for the activity's lifetime.
      highlightColor = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(getColorAttr(R.attr.colorAccent), 48), getColorAttr(R.attr.colorSurface))
    }
    return highlightColor
  }

  private fun setupResults() {
    binding?.results?.layoutManager = LinearLayoutManager(this)
    binding?.results?.adapter = adapter
    binding?.useAsResolvers?.let { ViewCompat.setTooltipText(it, getString(R.string.scan_resolver_use_tip)) }
    binding?.copyResults?.let { ViewCompat.setTooltipText(it, getString(R.string.scan_resolver_copy_tip)) }
    binding?.columnLoss?.let { ViewCompat.setTooltipText(it, getString(R.string.scan_column_loss_tip)) }
    binding?.useAsResolvers?.setOnClickListener { useAsResolvers() }
    binding?.saveAsList?.setOnClickListener { saveAsList() }
    binding?.copyResults?.setOnClickListener { copyResults() }
    binding?.exportResults?.setOnClickListener { exportResults() }
    binding?.removeResults?.setOnClickListener { removeSelected() }
    // The header titles are redrawn at once; the reordered rows arrive later through model.shown.
    binding?.columnAddress?.setOnClickListener { model.cycleSort(COLUMN_ADDRESS); showColumns() }
    binding?.columnPort?.setOnClickListener { model.cycleSort(COLUMN_PORT); showColumns() }
    binding?.columnLoss?.setOnClickListener { model.cycleSort(COLUMN_LOSS); showColumns() }
    binding?.columnLatency?.setOnClickListener { model.cycleSort(COLUMN_LATENCY); showColumns() }
    showColumns()
  }

  private fun showColumns() {
    binding?.columnAddress?.text = columnTitle(COLUMN_ADDRESS, R.string.scan_column_address)
    binding?.columnPort?.text = columnTitle(COLUMN_PORT, R.string.scan_column_port)
    binding?.columnLoss?.text = columnTitle(COLUMN_LOSS, R.string.scan_column_loss)
    binding?.columnLatency?.text = columnTitle(COLUMN_LATENCY, R.string.scan_column_latency)
  }

  /** A column header, with an arrow when the results are sorted by it. */
  private fun columnTitle(column: Int, title: Int): String {
    val text = getString(title)
    // Only the active sort column gets a marker, whose direction follows sortDescending.
    if (model.sortColumn != column) return text
    return text + if (model.sortDescending) " \u25bc" else " \u25b2"
  }

  /** Updates the summary line for the loaded results; [Results.entries] may be only a preview. */
  private fun showResults(result: Results?) {
    val count = result?.count ?: 0
    val rows = result?.entries?.size ?: 0
    binding?.resultsSummary?.text =
      when {
        // Example: with 60000 entries and a 50000-row preview, the summary says the first 50000 of
        // 60000 are shown; with 40000 it gives the plain count.
        count == 0 -> getString(R.string.scan_resolver_no_results)

        // Truncated at the preview size: say so.
        rows < count -> getString(R.string.scan_resolver_showing_first, rows, count)
        else -> resources.getQuantityString(R.plurals.scan_resolver_result_count, count, count)
      }
    render()
  }

  /** Paints the run panel and the enabled state of the buttons. */
  private fun render() {
    val ui = binding ?: return
    // Nothing is painted until the row has loaded.
    val row = model.row.value ?: return
    val running = run?.running == true

    val info = ScannerUi.live(row, run)

    // A running scan with no known total shows an indeterminate bar instead of 0 progress.
    if (running && info.total == 0L) ui.progress.isIndeterminate = true else {
      ui.progress.isIndeterminate = false
      ui.progress.setProgressCompat(ScannerUi.permille(info.tested, info.total), false)
    }
    val line = ScannerUi.statusLine(this, row, info, true)
    ui.status.text = line.text
    if (line.error) ui.status.setTextColor(getColorAttr(R.attr.colorError)) else ui.status.setTextColor(statusColors)
    val lines = listOf(ui.log0, ui.log1, ui.log2)
    val offset = maxOf(0, log.size - lines.size)
    for ((index, view) in lines.withIndex()) {
      view.text = log.getOrNull(offset + index) ?: ""
    }
    val busy = model.busy.value
    val resumable = !running && ScannerUi.isResumable(row)
    val idle = !running && !busy && !acting
    ui.startButton.isEnabled = idle
    ui.pauseButton.setText(if (resumable) R.string.scan_resolver_resume else R.string.scan_resolver_pause)
    // While running, pause is enabled unless the run is stopping or an action is pending.
    // Otherwise resume needs an idle screen and a resumable row.
    ui.pauseButton.isEnabled = if (running) !info.stopping && !acting else idle && resumable
    // The settings are locked while a run holds them.
    val editable = !running
    ui.intro.isEnabled = editable
    ui.baseListLayout.isEnabled = editable
    ui.manageLists.isEnabled = editable
    ui.stopAfterLayout.isEnabled = editable
    ui.concurrencyLayout.isEnabled = editable

    // Results count as present only when the list has entries, the preview has rows and no model
    // task is running.
    val haveResults = !busy && (model.results.value?.count ?: 0) > 0 && adapter.itemCount > 0
    ui.removeResults.isEnabled = !running && haveResults
    ui.saveAsList.isEnabled = haveResults
    ui.copyResults.isEnabled = haveResults
    ui.exportResults.isEnabled = haveResults
    ui.useAsResolvers.isEnabled = haveResults && !acting
  }

  /** Starts a run that tests the current results again. */
  internal suspend fun rescan(): Unit {
    if (!saveIfDirty()) {
      return
    }
    val before = run
    if (ScannerUi.startScan(this, scanId, StartMode.RescanResults)) awaitRun(before)
    model.reloadRow()
  }

  /** Saves the results as a new named list. */
  private fun saveAsList() {
    val row = model.row.value ?: return
    val count = model.results.value?.count ?: 0
    // Needs a result list, at least one entry and no running task.
    if (row.resultListId < 0L || count == 0 || model.busy.value) return
    promptName(getString(R.string.scan_resolver_results_name, row.name)) {
      // busy is checked again on accept because a task may have started while the dialog was open.
      // An empty name is ignored.
      if (it.isEmpty() || model.busy.value) return@promptName
      model.saveAsList(row.resultListId, it, count)
    }
  }

  private fun promptName(defaultName: String, onAccept: (String) -> Unit) {
    val holder = TextInputLayout(this, null)
    holder.hint = getString(R.string.scan_resolver_save_as_name)
    val input = TextInputEditText(holder.context, null)
    input.inputType = InputType.TYPE_CLASS_TEXT
    input.isSingleLine = true
    input.setText(defaultName)
    input.setSelection(defaultName.length)
    holder.addView(input)
    val container = FrameLayout(this).apply {
      setPadding(dp2px(20), dp2px(12), dp2px(20), 0)
      addView(holder)
    }
    // The accepted name is trimmed before onAccept sees it; cancel does nothing.
    MaterialAlertDialogBuilder(this).setTitle(R.string.scan_resolver_save_as).setView(container).setPositiveButton(android.R.string.ok) { _, _ -> onAccept(input.text?.toString()?.trim().orEmpty()) }.setNegativeButton(android.R.string.cancel, null).create().apply {
      // Asks for the keyboard to show along with the dialog so the name can be edited at once.
      window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
      show()
    }
    input.requestFocus()
  }

  private fun copyResults() {
    val selected = adapter.selectedInOrder()
    // A selection is copied straight from the preview in the displayed order, without a model
    // task.
    selected.let { if (it.isNotEmpty()) {
      val message = copiedText(
        selected.joinToString("\n") { IpListParse.formatEntry(it) }, selected.size
      )
      snackbar(message).show()
      return
    } }
    val row = model.row.value ?: return
    if (row.resultListId < 0L || (model.results.value?.count ?: 0) == 0 || model.busy.value) return
    // With no selection the whole result list is copied, beyond the preview, in the current sort.
    model.copyAll(row.resultListId)
  }

  private fun exportResults() {
    val row = model.row.value ?: return
    if (row.resultListId < 0L  || (model.results.value?.count ?: 0) == 0 || model.busy.value) return
    // The id is kept in saved state so exportTo can still find it after the file picker returns to
    // a recreated activity.
    model.exportListId = row.resultListId
    // Characters not allowed in file names (backslash, slash, colon, star, question mark, quote,
    // angle brackets, bar) become '_', so "a/b" is offered as "a_b.txt".
    startFilesForResult(exportFile, "${row.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")}.txt")
  }

  private fun removeSelected() {
    val row = model.row.value ?: return
    // Removal is blocked during a run as well as while a task is busy.
    if (row.resultListId < 0L || model.busy.value || run?.running == true) return
    val selected = adapter.selectedInOrder()
    if (selected.isEmpty()) return
    model.remove(row.resultListId, selected)
  }

  private fun exportTo(uri: Uri): Job {
    return lifecycleScope.launch {
      // Falls back to the row's result list when no export id was stored; with neither, a failure
      // notice is shown.
      val target = model.exportListId.takeIf { it >= 0L } ?: model.freshRow()?.resultListId ?: -1L
      if (target >= 0L) {
        model.export(target, uri)
      } else {
        ScannerUi.notice(
          this@ResolverScanActivity, getString(R.string.scan_resolver_export), getString(R.string.scan_resolver_export_failed, uri.lastPathSegment ?: uri.toString())
        )
      }
    }
  }

  private fun useAsResolvers() {
    // The title is read before launching, while the activity is known to be alive.
    val title = getString(R.string.scan_resolver_use)
    launchAction {
      // A null message means the row was gone or there is nothing to report, so nothing is shown.
      val message = model.useAsResolvers(fromEditor) ?: return@launchAction
      ScannerUi.notice(this, title, message)
    }
  }

  /** Shows a message sent by the model. */
  private fun show(event: Event) {
    when (event) {
      is Event.Snack -> snackbar(event.text).show()

      is Event.Notice -> ScannerUi.notice(this, event.title, event.text)
    }
  }

  private fun checkConcurrency(): Boolean {
    val concurrency = concurrencyText().toIntOrNull()
    val ok = concurrency != null && concurrency in CONCURRENCY_MIN..CONCURRENCY_MAX
    binding?.concurrencyLayout?.error = if (ok) null else rangeError(CONCURRENCY_MIN, CONCURRENCY_MAX)
    return ok
  }

  /**
   * Snack becomes a snackbar and Notice a dialog, both shown by the activity's show().
   */
  sealed class Event {
    class Snack(val text: String) : Event()

    class Notice(val title: String, val text: String) : Event()
  }

  class ScanModel(private val state: SavedStateHandle) : ViewModel() {

    /** The scan's row; null until the first read. */
    val row = MutableStateFlow<IpScan?>(null)

    /**
     * Set by freshRow when the row is missing or not a resolver scan; the activity finishes on it.
     */
    val gone = MutableStateFlow(false)

    /**
     * Null until the first read, so showLists is not called with an empty placeholder.
     */
    val lists = MutableStateFlow<List<IpList>?>(null)

    /**
     * Null until the first load; freshRow only schedules reloads once results exist.
     */
    val results = MutableStateFlow<Results?>(null)

    /** The loaded results in the active sort. */
    val shown = MutableStateFlow<List<IpListEntry>>(emptyList())

    /**
     * True while task() runs a block; also read by render() and the result actions.
     */
    val busy = MutableStateFlow(false)

    /** Messages for the screen; buffered so events sent without a collector are kept. */
    val events = Channel<Event>(Channel.BUFFERED)

    /** Keys of the selected result rows. */
    val selection = HashSet<String>()

    /**
     * Holds the observer registered on an IO thread; shared with onCleared, which may run
     * concurrently.
     */
    private val observer = AtomicReference<InvalidationTracker.Observer?>(null)

    private val cleared = AtomicBoolean(false)

    /** Tables reported changed since the last debounced refresh. */
    val pendingTables = HashSet<String>()

    var scanId = -1L
      private set
    /**
     * Makes attach idempotent for the model's lifetime.
     */
    private var attached = false

    /**
     * False on the first start because attach has just loaded everything.
     */
    private var refreshOnStart = false
    private var listsJob: Job? = null
    private var rowJob: Job? = null
    private var sortJob: Job? = null
    private var tablesJob: Job? = null

    /** What the results flow already holds, so a running scan can skip an unchanged reload. */
    private var loadedListId = -1L

    /**
     * -1 means nothing loaded yet, so no watermark can match.
     */
    private var loadedCount = -1

    /**
     * At most one results load runs; requests made meanwhile only bump resultsGeneration.
     */
    private var resultsLoading = false

    /**
     * Incremented on every request; a load whose generation is outdated when it finishes is
     * discarded and rerun.
     */
    private var resultsGeneration = 0L
    private var resultsTimer: Job? = null

    /** Set when the lists changed during a run; they are reloaded once it stops. */
    var listsStale = false

    /**
     * -1 means no base list chosen.
     */
    var baseListId: Long
      get() = state[KEY_BASE_LIST] ?: -1L
      set(value) {
        state[KEY_BASE_LIST] = value
      }

    var exportListId: Long
      get() = state[KEY_EXPORT_LIST] ?: -1L
      set(value) {
        state[KEY_EXPORT_LIST] = value
      }

    var formFilled: Boolean
      get() = state[KEY_FORM_FILLED] ?: false
      set(value) {
        state[KEY_FORM_FILLED] = value
      }

    var sortColumn: Int
      get() = state[KEY_SORT_COLUMN] ?: COLUMN_NONE
      private set(value) {
        state[KEY_SORT_COLUMN] = value
      }

    var sortDescending: Boolean
      get() = state[KEY_SORT_DESCENDING] ?: false
      private set(value) {
        state[KEY_SORT_DESCENDING] = value
      }

    fun attach(scanId: Long) {
      if (attached) return
      attached = true
      this.scanId = scanId
      reloadRow()
      reloadLists()
      reloadResults()
      viewModelScope.launch(Dispatchers.IO) {
        // If onCleared ran before registration finished, the observer is removed here at once;
        // getAndSet makes sure only one side removes it.
        observer.set(IpListsRepo.addObserver { onTables(it) })
        if (cleared.get()) observer.getAndSet(null)?.let(IpListsRepo::removeObserver)
      }
    }

    fun started() {
      // Every start after the first rereads the row, lists and results, catching changes made
      // while stopped.
      if (refreshOnStart) {
        reloadRow()
        reloadLists()
        reloadResults()
      }
      refreshOnStart = true
    }

    override fun onCleared() {
      cleared.set(true)
      // Removal runs on the IO dispatcher, matching where registration happened.
      observer.getAndSet(null)?.let { removed ->
        runOnIoDispatcher { IpListsRepo.removeObserver(removed) }
      }
    }

    /** Reads the row again and publishes it; returns null and flags [gone] when it is missing. */
    suspend fun freshRow(): IpScan? {
      val fresh = withContext(Dispatchers.IO) { IpScansRepo.getIpScan(scanId) }
      // A row of another kind is treated the same as a missing one.
      if (fresh == null || fresh.kind != IpScan.Kind.Resolver) {
        gone.value = true

        return null
      }
      row.value = fresh
      // A changed result list id makes the loaded results obsolete, so a reload is scheduled.
      if (results.value != null && fresh.resultListId != loadedListId) scheduleResultsReload()

      return fresh
    }

    fun reloadLists() {
      listsStale = false
      // Cancelling the previous load keeps an older, slower read from overwriting a newer one.
      listsJob?.cancel()
      listsJob = viewModelScope.launch {
        lists.value = withContext(Dispatchers.IO) { IpListsRepo.getAllIpLists() }
      }
    }

    /** Reloads the results; a request made while a load is running reruns it afterwards. */
    fun reloadResults(): Unit {
      // An immediate load makes any pending scheduled reload redundant.
      resultsTimer?.cancel()
      resultsTimer = null
      val generation = ++resultsGeneration
      if (resultsLoading) {

        return
      }
      resultsLoading = true
      viewModelScope.launch {
        val fresh = withContext(Dispatchers.IO) { IpScansRepo.getIpScan(scanId) }
        // Only a resolver row is published here; a missing row leaves the old one, and gone is
        // left to freshRow.
        if (fresh != null && fresh.kind == IpScan.Kind.Resolver) row.value = fresh
        val listId = (fresh ?: row.value)?.resultListId ?: -1L
        // While the scan runs on the same list, an unchanged entry count skips the reload.
        val watermark = if (ScanClient.isRunning(scanId) && listId == loadedListId) loadedCount else -1
        var count = 0
        var unchanged = false
        var entries: List<IpListEntry> = emptyList()
        withContext(Dispatchers.IO) {
          count = if (listId >= 0L) IpListsRepo.entryCount(listId) else 0
          if (watermark >= 0 && count == watermark) {
            unchanged = true
          } else if (listId >= 0L) {
            entries = IpListsRepo.getEntries(listId, 0, RESULTS_PREVIEW)
          }
        }
        // Cleared before the generation check so that the rerun below can start its own load.
        resultsLoading = false

        // Example: load 1 is running when a second request raises the generation to 2; load 1
        // finishes, sees 1 != 2, drops its data and reloads.
        if (resultsGeneration != generation) return@launch reloadResults()
        if (!unchanged) applyResults(listId, count, entries)
      }
    }

    fun reloadRow(): Unit {
      rowJob?.cancel()
      rowJob = viewModelScope.launch { freshRow() }
    }

    /** Reloads the results after [RESULTS_RELOAD_MS], unless a reload is already scheduled. */
    fun scheduleResultsReload() {
      // Later requests do not push the timer back, so a stream of requests reloads at least every
      // RESULTS_RELOAD_MS.
      if (resultsTimer?.isActive == true) return
      resultsTimer = viewModelScope.launch {
        delay(RESULTS_RELOAD_MS)
        resultsTimer = null
        reloadResults()
      }
    }

    /** Collects changed tables and refreshes once per [TABLES_RELOAD_MS]. */
    private fun onTables(tables: Set<String>): Unit {
      // Invalidations arrive from the database observer and are queued for the main thread; the
      // set is guarded because it is touched from both threads.
      synchronized(pendingTables) { pendingTables += tables }
      viewModelScope.launch(Dispatchers.Main) {
        // Only the first invalidation in a window starts the timer; later ones within
        // TABLES_RELOAD_MS fold into it.
        if (tablesJob?.isActive == true) return@launch
        tablesJob = launch {
          delay(TABLES_RELOAD_MS)
          synchronized(pendingTables) { pendingTables.clear() }
          // During a run the list reload is deferred by marking the lists stale; runStopped
          // reloads them.
          if (ScanClient.isRunning(scanId)) listsStale = true else reloadLists()
          scheduleResultsReload()
        }
      }
    }

    /** Publishes a loaded result set, dropping selected keys that are no longer present. */
    private fun applyResults(listId: Long, count: Int, entries: List<IpListEntry>): Unit {
      loadedListId = listId
      loadedCount = count
      if (selection.isNotEmpty()) {
        // Selection keys are kept only if their entry is in the newly loaded preview, so selected
        // rows that were removed or fall beyond the preview are dropped.
        selection.retainAll(mutableSetOf<String>().apply { for (it in entries) add(key(it)) })
      }
      results.value = Results(listId, count, entries)

      resort()
    }

    /** Cycles a column through ascending, descending and unsorted. */
    fun cycleSort(column: Int): Unit {
      // Trace for one column: unsorted, then ascending, then descending, then unsorted again.
      // Choosing a different column starts it ascending.
      if (sortColumn != column) {
        sortColumn = column
        sortDescending = false
      } else if (!sortDescending) {
        sortDescending = true
      } else {
        sortColumn = COLUMN_NONE

        sortDescending = false
      }

      resort()
    }

    /** Recomputes the sorted rows off the main thread, dropping any sort still in flight. */
    private fun resort(): Unit {
      // The inputs are read before launching so that the sort uses the state at call time.
      val entries = results.value?.entries ?: emptyList()
      val column = sortColumn
      val descending = sortDescending
      // Cancelling the previous sort ensures shown reflects the most recent results and sort
      // choice.
      sortJob?.cancel()
      sortJob = viewModelScope.launch {
        val sorted = if (column == COLUMN_NONE) entries else withContext(Dispatchers.Default) {
          sortEntries(entries, column, descending)
        }
        shown.value = sorted
      }
    }

    /** All entries of a list in the given (column, descending) order. */
    fun allSorted(listId: Long, sort: Pair<Int, Boolean>): List<IpListEntry> =
      sortEntries(IpListsRepo.getEntries(listId), sort.first, sort.second)

    fun openForWrite(uri: Uri): OutputStream {
      var stream: OutputStream? = null
      try {
        // Tries truncating write mode first; when that throws or yields null, the plain mode is
        // used, and a second null becomes an IOException.
        stream = app.contentResolver.openOutputStream(uri, "wt")
      } catch (e: Exception) {
      }
      if (stream == null) {
        stream = app.contentResolver.openOutputStream(uri) ?: throw IOException(uri.toString())
      }
      return stream!!
    }

    /** Runs [block] unless another task is running; [busy] is set meanwhile. */
    private fun task(block: suspend () -> Unit) {
      // A call made while busy is dropped; callers also check busy so that the UI matches.
      if (busy.value) return
      busy.value = true
      viewModelScope.launch {
        try {
          block()
        } finally {
          busy.value = false
        }
      }
    }

    fun copyAll(listId: Long): Unit = task {
      val sort = sortColumn to sortDescending
      val entries = withContext(Dispatchers.IO) { allSorted(listId, sort) }
      // An empty list gives no snackbar and leaves the clipboard unchanged.
      if (entries.isEmpty()) return@task
      val text = withContext(Dispatchers.Default) {
        entries.joinToString("\n") { IpListParse.formatEntry(it) }
      }
      events.send(Event.Snack(copiedText(text, entries.size)))
    }

    fun export(listId: Long, uri: Uri): Unit = task {
      val sort = sortColumn to sortDescending
      val failed = withContext(Dispatchers.IO) {
        runCatching {
          openForWrite(uri).bufferedWriter().use { writer ->
            for (entry in allSorted(listId, sort)) writer.append(IpListParse.formatEntry(entry)).append('\n')
          }
        }.isFailure
      }
      // Any exception, whether opening or writing, becomes a notice. Success shows nothing.
      if (failed) {
        events.send(
          Event.Notice(
            app.getString(R.string.scan_resolver_export),
            app.getString(R.string.scan_resolver_export_failed, uri.lastPathSegment ?: uri.toString())
          )
        )
      }
    }

    fun remove(listId: Long, entries: List<IpListEntry>): Unit = task {
      withContext(Dispatchers.IO) { IpListsRepo.removeEntries(listId, entries) }
      // During a run the found count is not synced here; only a stopped scan has its count written
      // back.
      if (!engineRunning()) withContext(Dispatchers.IO) { syncFoundCount() }
      reloadResults()
    }

    /** Writes the result list's entry count back as the scan's found count. */
    fun syncFoundCount() {
      val scan = IpScansRepo.getIpScan(scanId) ?: return
      val found = if (scan.resultListId >= 0L) IpListsRepo.entryCount(scan.resultListId) else 0
      // Only the found count is replaced; mode, cursor, total and removed are written back as
      // read.
      IpScansRepo.saveProgress(scanId, scan.mode, scan.activeCursor, scan.activeTotal, found, scan.removed)
    }

    fun runStopped() {
      if (listsStale) reloadLists()
    }

    fun saveAsList(listId: Long, name: String, count: Int): Unit = task {
      val copy = withContext(Dispatchers.IO) { IpListsRepo.copyAsUserList(listId, name) }
      when (copy) {
        null ->
          events.send(
            Event.Notice(
              app.getString(R.string.scan_resolver_save_as), app.getString(R.string.scan_resolver_list_store_failed)
            )
          )
        else -> {
          // If the copy reports no entries, the count known to the caller is shown instead.
          val shown = copy.entryCount.takeIf { it > 0 } ?: count
          events.send(
            Event.Snack(
              app.resources.getQuantityString(R.plurals.scan_resolver_saved, shown, shown, name)
            )
          )
        }
      }
    }

    suspend fun engineRunning(): Boolean {
      // Either source reporting a run counts as running.
      if (ScanClient.isRunning(scanId)) return true
      return ScanClient.state(scanId)?.running == true
    }

    /** Stores the base list and config; returns an error message, or an empty string. */
    suspend fun saveSettings(baseListId: Long, config: ScanConfig): String {
      var error = ""
      val saved = withContext(Dispatchers.IO) {
        // The row is re-read so that only the base list and config are replaced on the stored
        // scan, not the screen's copy of it.
        val scan = IpScansRepo.getIpScan(scanId)
        if (scan == null) {
          error = app.getString(R.string.scan_resolver_gone)
          return@withContext null
        }
        scan.baseListId = baseListId
        scan.config = config
        if (!IpScansRepo.saveScan(scan)) {
          error = app.getString(R.string.scan_store_failed)
          return@withContext null
        }
        scan
      }
      // The row is published only when the store succeeded; otherwise error holds the message.
      if (saved != null) row.value = saved
      return error
    }

    /** Makes the results available as a resolver list; returns a message to show, if any. */
    suspend fun useAsResolvers(fromEditor: Boolean): String? {
      val row = freshRow() ?: return null
      val listId = row.resultListId
      var createdListId = -1L
      val offer = Ref.LongRef()
      val message = withContext(Dispatchers.IO) {
        if (listId < 0L) return@withContext app.getString(R.string.scan_resolver_no_results)
        // Each call creates a new user list named after the scan; a failed copy returns the
        // store-failure message.
        val copy = IpListsRepo.copyAsUserList(listId, app.getString(R.string.scan_resolver_results_name, row.name))
          ?: return@withContext app.getString(R.string.scan_resolver_list_store_failed)
        createdListId = copy.id
        // offer is filled in by useAsResolversMessage; a positive element makes the block below
        // offer the new list.
        useAsResolversMessage(copy.id, row, fromEditor, offer)
      }
      // Only a list actually created here is offered, to the editor of the profile it is for.
      if (createdListId > 0L && offer.element > 0L) ScannerUi.offerResolverList(offer.element, createdListId)
      return message
    }
  }
}
