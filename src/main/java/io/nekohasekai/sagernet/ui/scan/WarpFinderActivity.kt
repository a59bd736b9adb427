/*
 * Lets the user search for WARP endpoints for one profile, which is either a saved one or an
 * unsaved draft passed as intent extras, watch the search as it runs, and return the chosen
 * endpoint to the caller as an activity result. FinderModel keeps the run id, the filter and the
 * selection in its SavedStateHandle, and it starts, stops and forgets runs through ScanClient. The
 * activity follows runId into ScanClient.observe, keeps the latest RunState in live, and calls
 * render, which works out the status, the progress and the button states and hands the hits to
 * HitAdapter. A negative run id is a run held by the service, and zero means there is none. The
 * filter reorders and dims rows but never hides them, and it is written to DataStore only when the
 * screen finishes.
 */
package io.nekohasekai.sagernet.ui.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.scan.NodeFilter
import io.nekohasekai.sagernet.bg.scan.WarpHit
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.databinding.LayoutScanEntryRowBinding
import io.nekohasekai.sagernet.databinding.LayoutWarpFinderBinding
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.scan.EndpointSources
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.widget.applyInsetPadding

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches WARP endpoints for a profile through the scan service and returns the one the user
 * picks to the caller.
 */
class WarpFinderActivity : ThemedActivity() {

    /** Survives rotation and process death through [SavedStateHandle]; the run itself lives in
     * the service. */
    class FinderModel(private val state: SavedStateHandle) : ViewModel() {
        /**
         * Negative while this screen owns a run in the service, and 0 when it owns none. Only a
         * successful start() stores a negative id, and forget() puts it back to 0.
         */
        val runId: StateFlow<Long> = state.getStateFlow(KEY_RUN, 0L)
        /**
         * Empty means no failed start. When it is not empty, attach does not start a new run after
         * a restore, and render shows the text whenever no run is active or starting.
         */
        val startError: StateFlow<String> = state.getStateFlow(KEY_ERROR, "")

        /** Where an endpoint override sends this profile's handshakes: empty when none applies,
         * null until resolved. */
        val origin: StateFlow<String?> = state.getStateFlow(KEY_ORIGIN, null)

        /**
         * True from the moment start() is called until the service answers. It is not kept in the
         * SavedStateHandle, so a recreated model begins at false.
         */
        val starting = MutableStateFlow(false)

        /** Set when the service no longer has the run this screen was watching. */
        val lost = MutableStateFlow(false)

        /**
         * Set once by attach. start() returns at once while it is still null.
         */
        private var request: Request? = null

        /** Guards an in-flight start against a superseding one. */
        private var generation = 0

        /** Set once the model is cleared, so a late start result is released instead of kept. */
        private var cleared = false

        /** Parsed form of [filterText], used to dim the rows it does not match. */
        var nodeFilter: NodeFilter = NodeFilter()
            private set

        /**
         * The raw text as typed, which parses into nodeFilter. It is empty when nothing has been
         * stored yet.
         */
        val filterText: String
            get() = state.get<String>(KEY_FILTER) ?: ""

        /**
         * The selected row, as [key]. Kept by endpoint rather than by position, so a redraw of
         * the table does not move the selection onto another row.
         */
        var selectedKey: String?
            get() = state.get(KEY_SELECTED)
            set(value) {
                // Stored as a port|cidr key so that it survives process death together with the
                // rest of the state.
                state.set(KEY_SELECTED, value)
            }

        /** Whether the selection was made by the user rather than defaulted. */
        var selectionByUser: Boolean
            get() = state.get<Boolean>(KEY_BY_USER) ?: false
            set(value) {
                // HitAdapter.show reads this flag to decide whether to follow selectedKey or fall
                // back to the first matching row.
                state.set(KEY_BY_USER, value)
            }

        /**
         * Falls back to the current time when no start has been recorded, so any time measured
         * from it comes out as zero.
         */
        val startedAt: Long
            get() = state.get(KEY_STARTED_AT) ?: SystemClock.elapsedRealtime()

        /**
         * onCreate calls this every time the activity is created, but the model outlives rotation,
         * so the request guard turns later calls into no-ops. A restored model with a negative
         * runId only checks whether the service still has that run. For example, after process
         * death with runId -3, observe(-3) first emits null, so lost becomes true and render
         * reports that the service died. With no run and no earlier error, a fresh search starts.
         */
        fun attach(asked: Request) {
            if (request != null) return
            request = asked
            // Seed the filter from the saved setting unless restored state already holds one.
            if (state.get<String>(KEY_FILTER) == null) {
                state.set(KEY_FILTER, DataStore.warpFinderNodeFilter)
            }
            nodeFilter = NodeFilter.parse(filterText)
            // Resolved once, off the main thread, for the origin notice.
            if (origin.value == null) viewModelScope.launch {
                val own = withContext(Dispatchers.IO) { overrideOrigin(asked.draft) }
                state.set(KEY_ORIGIN, own)
            }
            val existing = runId.value
            if (existing < 0) {
                viewModelScope.launch {
                    // A first emission of null means the service no longer knows this run id.
                    if (ScanClient.observe(existing).firstOrNull() == null) lost.value = true
                }
            } else if (startError.value.isEmpty()) {
                start()
            }
        }

        /** Clears this screen's run and lets the service forget it. */
        fun forget() {
            // Non-negative ids name no run, so there is nothing to release. The id is reset before
            // the service is told, so the activity's observer switches to flowOf(null) and stops
            // showing the old run.
            val existing = runId.value
            if (existing >= 0) return
            state.set(KEY_RUN, 0L)
            ScanClient.forgetWarpFinder(existing)
        }

        /**
         * Always stores the raw text, so the field comes back as typed, but returns true only when
         * the text parses to a different NodeFilter. This means an edit that parses to an equal
         * filter causes no redraw and no message to the service.
         */
        fun setFilter(raw: String): Boolean {
            state.set(KEY_FILTER, raw)
            val parsed = NodeFilter.parse(raw)
            if (parsed == nodeFilter) return false
            nodeFilter = parsed

            // Pass the new filter on to a run already in progress.
            runId.value.takeIf { it < 0 }?.let { ScanClient.setWarpFinderNodeFilter(it, raw) }
            return true
        }

        /**
         * Trims the text and writes it only when it differs, so an unchanged filter does not write
         * to DataStore.
         */
        fun saveFilter() {
            val current = filterText.trim()
            if (DataStore.warpFinderNodeFilter != current) DataStore.warpFinderNodeFilter = current
        }

        /**
         * Resets the error, the lost flag, the selection and the start time synchronously, so the
         * next render already shows a starting state. The service is only called after that. Each
         * call takes a new generation number. For example, if the user taps twice, the first call
         * holds 1 and the second holds 2, so the first result sees 1 != 2 and is released instead
         * of kept.
         */
        fun start() {
            val request = request ?: return
            // Releases any earlier run first, so the service never holds two runs for this screen.
            forget()
            state.set(KEY_ERROR, "")
            lost.value = false
            selectionByUser = false
            selectedKey = null
            state.set(KEY_STARTED_AT, SystemClock.elapsedRealtime())
            starting.value = true

            val current = ++generation
            // The filter sent with the request is remembered, so it can be compared with the
            // current filter once the reply arrives.
            val asked = nodeFilter
            val shown = filterText
            runOnMainDispatcher {
                // The draft is preferred over the saved id, so unsaved edits to the profile are
                // what gets searched.
                val started = request.draft?.let {
                    ScanClient.startWarpFinder(it, shown)
                } ?: ScanClient.startWarpFinder(request.profileId, shown)
                // A stale or orphaned result is dropped, and if it is a real run (negative id) it
                // is also released in the service.
                if (cleared || current != generation) {
                    if (started.id < 0) ScanClient.forgetWarpFinder(started.id)
                    return@runOnMainDispatcher
                }
                starting.value = false
                // A negative id means the start succeeded. Any other id is a failure, reported
                // with the service's error text or, when that is empty, a generic message.
                if (started.id < 0) {
                    state.set(KEY_RUN, started.id)
                    // A filter edited while the start was in flight never reached the run; send
                    // it now.
                    if (nodeFilter != asked) {
                        ScanClient.setWarpFinderNodeFilter(started.id, filterText)
                    }
                } else {
                    state.set(
                        KEY_ERROR,
                        started.error.ifEmpty {
                            app.getString(R.string.scan_finder_start_failed)
                        },
                    )
                }
            }
        }

        /** Asks the service to stop the current run. */
        fun stop() {
            val existing = runId.value
            if (existing < 0) ScanClient.stop(existing)
        }

        /**
         * start() checks this flag so that a reply arriving after the screen is gone gets
         * released.
         */
        override fun onCleared() {
            cleared = true
        }
    }

    /** The profile to search for, with an unsaved draft of it when there is one. */
    data class Request(
        val profileId: Long,
        val draft: ProxyEntity? = null,
    )

    /** What the caller gets back: which profile to stamp and the endpoint the user picked. */
    data class Choice(
        val profileId: Long,
        val entry: IpListEntry,
        val junk: Boolean,
        val http2: Boolean,
        val ownAddress: Boolean,
    )

    /**
     * Turns a Request into intent extras, flattening the draft into four extras that requestOf
     * rebuilds, and reads the result extras back. parseResult gives null when the user cancelled
     * or when the result has no cidr. A missing loss value reads as -1, which a row shows as a
     * dash.
     */
    class Contract : ActivityResultContract<Request, Choice?>() {
        override fun createIntent(context: Context, input: Request): Intent = Intent(
            context, WarpFinderActivity::class.java,
        ).putExtra(EXTRA_PROFILE_ID, input.profileId).apply {
            input.draft?.let { draft ->
                putExtra(EXTRA_DRAFT_TYPE, draft.type)
                    .putExtra(EXTRA_DRAFT_JSON, draft.outboundJson)
                    .putExtra(EXTRA_DRAFT_GROUP, draft.groupId)
                    .putExtra(EXTRA_DRAFT_ENDPOINT, draft.endpointJson)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Choice? {
            // A result without RESULT_OK or without data counts as no choice.
            if (resultCode != Activity.RESULT_OK || intent == null) return null
            val cidr = intent.getStringExtra(EXTRA_CIDR) ?: return null
            return Choice(
                profileId = intent.getLongExtra(EXTRA_PROFILE_ID, 0),
                entry = IpListEntry(
                    cidr, intent.getIntExtra(EXTRA_PORT, 0),
                    intent.getIntExtra(EXTRA_LATENCY, 0),
                    intent.getIntExtra(EXTRA_LOSS, -1),
                ),
                junk = intent.getBooleanExtra(EXTRA_JUNK, false),
                http2 = intent.getBooleanExtra(EXTRA_HTTP2, false),
                ownAddress = intent.getBooleanExtra(EXTRA_OWN_ADDRESS, false),
            )
        }
    }

    /**
     * Shared with the saved state, so a rotation keeps the run and the selection, while the
     * activity fields below are rebuilt.
     */
    private val model: FinderModel by viewModels()

    private lateinit var binding: LayoutWarpFinderBinding
    /**
     * The status view's original colors, restored whenever the status carries no error color.
     */
    private lateinit var statusColors: ColorStateList

    /** Latest state of the observed run. */
    private var live: ScanClient.RunState? = null
    private lateinit var request: Request
    /**
     * 0 means the color has not been computed yet, and highlight() fills it in on first use.
     */
    private var highlightColor = 0

    private val adapter = HitAdapter()

    /**
     * Composites the accent color at alpha 48 of 255 over the surface color and caches the result
     * for every row.
     */
    private fun highlight(context: Context): Int {
        if (highlightColor == 0) {
            val accent = getColorAttr(context, R.attr.colorAccent)
            val surface = getColorAttr(context, R.attr.colorSurface)
            highlightColor = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(accent, 48), surface)
        }
        return highlightColor
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScannerUi.launchDone()
        binding = LayoutWarpFinderBinding.inflate(layoutInflater).also {
            setContentView(it.root)
            setSupportActionBar(it.root.findViewById(R.id.toolbar))
        }
        supportActionBar?.apply {
            setTitle(R.string.scan_finder_title)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        binding.body.applyInsetPadding(bottom = true)
        binding.buttons.applyInsetPadding(start = true, bottom = true, end = true)

        // Read before any render changes the text color, so it holds the theme's colors.
        statusColors = binding.status.textColors
        ViewCompat.setTooltipText(binding.lossColumn, getString(R.string.scan_column_loss_tip))
        binding.hits.layoutManager = LinearLayoutManager(this)
        binding.hits.adapter = adapter
        binding.run.setOnClickListener { runClicked() }
        binding.use.setOnClickListener { useSelected() }

        // The request has to be read from the intent before attach, because attach may start a run
        // with it.
        request = requestOf(intent)
        model.attach(request)
        // The saved text is set before the watcher is added, so restoring it does not go through
        // setFilter.
        binding.filter.setText(model.filterText)
        binding.filter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Redraws only when the filter's meaning changed. The text itself is already
                // saved.
                if (model.setFilter(s?.toString() ?: "")) render()
            }
        })

        // Both collectors run only while the activity is started, and they start again from the
        // current state when it returns.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // flatMapLatest cancels the old observation whenever runId changes. A
                    // non-negative id maps to null, which clears live.
                    model.runId
                        .flatMapLatest { id ->
                            if (id < 0) ScanClient.observe(id) else flowOf(null)
                        }
                        .collect { state ->
                            live = state
                            render()
                        }
                }
                launch {
                    // Every input is a StateFlow, so combine emits right away and again on any
                    // change, and each emission triggers a redraw.
                    combine(
                        model.startError, model.starting, model.lost, model.origin
                    ) { _, _, _, _ -> }.collect { render() }
                }
            }
        }
    }

    /** Releases the run and keeps the filter only when the screen is really leaving. */
    override fun onDestroy() {
        // A rotation also destroys the activity but keeps the model, so the run is released and
        // the filter saved only when the screen is really finishing.
        if (isFinishing) {
            model.forget()
            model.saveFilter()
        }
        super.onDestroy()
    }

    /**
     * The button stops the run while a run is active, not lost, and either still running or not
     * yet reported. In every other case it starts a new search. For example, once a run ends with
     * running false, a tap starts again, and a lost run is also restarted.
     */
    private fun runClicked() {
        val live = live
        if (model.runId.value < 0 && !model.lost.value && (live == null || live.running)) {
            model.stop()
        } else {
            model.start()
        }
    }

    /**
     * Does nothing while no row is selected. The junk and HTTP/2 flags come from the live run, and
     * ownAddress is set when an override origin was resolved.
     */
    private fun useSelected() {
        val entry = adapter.selected()?.entry ?: return
        val deals = live
        val choice = Choice(
            profileId = request.profileId, entry = entry,
            junk = deals?.warpJunk == true,
            http2 = deals?.warpHttp2 == true,
            ownAddress = model.origin.value.orEmpty().isNotEmpty(),
        )
        // Releases the run before finishing, so the forget in onDestroy finds runId 0 and returns
        // at once.
        model.forget()
        setResult(
            RESULT_OK, Intent()
                .putExtra(EXTRA_PROFILE_ID, choice.profileId)
                .putExtra(EXTRA_CIDR, choice.entry.cidr)
                .putExtra(EXTRA_PORT, choice.entry.port)
                .putExtra(EXTRA_LATENCY, choice.entry.latencyMs)
                .putExtra(EXTRA_LOSS, choice.entry.lossPct)
                .putExtra(EXTRA_JUNK, choice.junk)
                .putExtra(EXTRA_HTTP2, choice.http2)
                .putExtra(EXTRA_OWN_ADDRESS, choice.ownAddress)
        )
        finish()
    }

    /**
     * Redraws the whole screen from the model and the latest run state. The observers and filter
     * edits call it. live is used only while runId is negative, so a state kept after forget() is
     * never shown.
     */
    private fun render() {
        val bind = binding
        val active = model.runId.value < 0
        val deals = if (active) live else null
        val lost = model.lost.value
        val starting = model.starting.value
        // A start in flight counts as running before the service reports the run.
        val running = starting || (active && !lost && (deals == null || deals.running))
        // A stop counts only while the service still reports the run as running.
        val stopping = deals?.running == true && deals.stopping

        val hits = deals?.hits.orEmpty()
        // Counts only the hits the filter matches. These come first in the adapter.
        val shown = hits.count { model.nodeFilter.passes(it.node) }
        adapter.show(hits, model.nodeFilter)

        val status: String
        val error: Int
        // With neither an active run nor a start in flight, the status is the start error, which
        // may be empty. Otherwise the first matching case wins: running, matches found, all
        // filtered out, lost, service error, then the last log line or "none found".
        if (active || starting) when {
            running -> {
                status = if (stopping) getString(R.string.scan_finder_stopping)
                else deals?.stage?.takeIf { it.isNotEmpty() } ?: getString(R.string.scan_stage_preparing)
                error = 0
            }

            shown > 0 -> {
                // When the run reports a total, the figure is tested capped at total, so tested 40
                // with total 30 gives 30. Without a total it is the wall time since startedAt, so
                // a start 12.5 s ago gives 12.
                val seconds = deals?.takeIf { it.total > 0 }?.let { min(it.tested, it.total) }
                    ?: (SystemClock.elapsedRealtime() - model.startedAt) / 1000
                status = resources.getQuantityString(R.plurals.scan_finder_found_in, shown, shown, seconds)
                error = getColor(R.color.material_green_500)
            }

            hits.isNotEmpty() -> {
                // Results came in, but the filter matches none of them.
                status = getString(R.string.scan_finder_all_filtered)
                error = 0
            }

            lost -> {
                status = getString(R.string.scan_error_service_died)
                error = getColorAttr(this, R.attr.colorError)
            }

            deals != null && deals.error.isNotEmpty() -> {
                status = deals.error
                error = getColorAttr(this, R.attr.colorError)
            }

            else -> {
                status = deals?.log?.lastOrNull()
                    ?: getString(R.string.scan_finder_none_found)
                error = 0
            }
        } else {
            status = model.startError.value
            error = getColorAttr(this, R.attr.colorError)
        }
        bind.status.text = status
        // An error value of 0 restores the original colors, so a green or error color does not
        // stay after the state changes.
        if (error != 0) bind.status.setTextColor(error) else bind.status.setTextColor(statusColors)

        // Only a running, non-stopping search shows its last log line. The line is hidden when it
        // matches the status, which it can when the status itself fell back to the log.
        val detail = if (running && !stopping) deals?.log?.lastOrNull().orEmpty() else ""
        bind.detail.text = detail
        bind.detail.isVisible = detail.isNotEmpty() && detail != status

        bind.progressRow.isVisible = running
        if (running) {
            val total = deals?.total ?: 0L
            // A missing or zero total shows an indeterminate bar with no count.
            if (total <= 0) {
                bind.progress.isIndeterminate = true
                bind.progressText.text = ""
            } else {
                // tested is capped at total, so the bar and the text never go past full.
                val tested = min(deals!!.tested, total)
                bind.progress.isIndeterminate = false
                bind.progress.setProgressCompat(ScannerUi.permille(tested, total), false)
                bind.progressText.text = getString(R.string.scan_progress_seconds, tested, total)
            }
            bind.found.text = resources.getQuantityString(R.plurals.scan_finder_found, shown, shown)
        }

        // One line per active notice, and the view is hidden when there are none.
        val notices = buildList {
            if (deals?.warpJunk == true) add(getString(R.string.scan_finder_junk_notice))
            if (deals?.warpHttp2 == true) add(getString(R.string.scan_finder_http2_notice))
            if (model.origin.value.orEmpty().isNotEmpty()) {
                add(getString(R.string.scan_finder_origin_notice, model.origin.value))
            }
        }.joinToString("\n")
        bind.notices.text = notices
        bind.notices.isVisible = notices.isNotEmpty()

        // The placeholder shows only while a search runs with no hits yet.
        bind.placeholder.isVisible = running && hits.isEmpty()
        bind.run.setText(if (running) R.string.stop else R.string.scan_finder_search_again)
        // Disabled during a start in flight and during a stop, so a second tap cannot race the
        // first.
        bind.run.isEnabled = !starting && !(running && stopping)
        bind.use.isEnabled = adapter.selected() != null
    }

    /**
     * Mirror of Contract.createIntent. A missing draft type means no draft was sent. A missing
     * JSON becomes empty, and a missing endpoint becomes "{}".
     */
    private fun requestOf(intent: Intent): Request {
        val id = intent.getLongExtra(EXTRA_PROFILE_ID, 0)
        // Without a draft there is nothing but the saved profile's id.
        val type = intent.getStringExtra(EXTRA_DRAFT_TYPE)
            ?: return Request(id)
        return Request(
            id,
            ProxyEntity(
                id = id, type = type,
                groupId = intent.getLongExtra(EXTRA_DRAFT_GROUP, 0),
                outboundJson = intent.getStringExtra(EXTRA_DRAFT_JSON).orEmpty(),
                endpointJson = intent.getStringExtra(EXTRA_DRAFT_ENDPOINT) ?: "{}",
            ),
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Holds the ranked hits, the filter they were ranked with, and the selected row. The selection
     * is mirrored into the model as a key.
     */
    inner class HitAdapter : RecyclerView.Adapter<HitHolder>() {

        private var hits: List<WarpHit> = emptyList()
        private var filter = NodeFilter()
        /**
         * -1 means nothing is selected. selected() then gives null because getOrNull is out of
         * range.
         */
        private var selectedIndex = -1

        fun selected(): WarpHit? = hits.getOrNull(selectedIndex)

        /**
         * Shows [next] with the rows [withFilter] matches first and the rest after, each in the
         * order received. Unmatched rows stay visible and dimmed.
         */
        fun show(next: List<WarpHit>, withFilter: NodeFilter) {
            val matched = next.filter { withFilter.passes(it.node) }
            val rest = next.filterNot { withFilter.passes(it.node) }
            val ranked = matched + rest
            // When neither the order nor the filter changed, it returns early. This avoids a full
            // rebind and keeps the selection where it is.
            if (ranked == hits && withFilter == filter) return

            // Follow the user's choice by endpoint, not by row: the row it sat on may now hold a
            // different one.
            val follow = if (model.selectionByUser) model.selectedKey else null
            hits = ranked
            filter = withFilter

            // Looks up the user's chosen key in the new order. If the key is gone, or the
            // selection was never the user's, the first row is chosen, but only when some row
            // matches, since matched rows come first. For example, a chosen row at index 3 moves
            // to index 4 when a new hit ranks ahead of it.
            var index = follow?.let { wanted -> ranked.indexOfFirst { key(it.entry) == wanted } } ?: -1
            if (index < 0) {
                // A fallback selection is not the user's choice.
                model.selectionByUser = false
                index = if (matched.isNotEmpty()) 0 else -1
            }
            selectedIndex = index
            model.selectedKey = selected()?.let { key(it.entry) }
            // The whole list may have changed order, so every row is rebound.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = hits.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HitHolder {
            val holder =
                HitHolder(LayoutScanEntryRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            holder.itemView.setOnClickListener {
                // NO_POSITION is returned while the adapter is mid-update, and tapping the row
                // that is already selected changes nothing.
                val position = holder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION || position == selectedIndex) return@setOnClickListener
                val before = selectedIndex
                selectedIndex = position
                model.selectionByUser = true
                model.selectedKey = selected()?.let { key(it.entry) }
                // Only the old and new rows are rebound to move the highlight.
                if (before >= 0) notifyItemChanged(before)
                notifyItemChanged(position)
                // Enables Use directly, because a click alone does not trigger render.
                binding.use.isEnabled = true
            }
            return holder
        }

        override fun onBindViewHolder(holder: HitHolder, position: Int) {
            val hit = hits[position]
            val cell = hit.entry
            with(holder.binding) {
                val context = holder.itemView.context
                // A port of 0 shows the bare cidr.
                address.text = if (cell.port > 0) {
                    Hosts.displayAddress(cell.cidr, cell.port)
                } else {
                    cell.cidr
                }
                // The port view shows the hit's node, or a dash when the node is empty.
                port.text = hit.node.ifEmpty { "—" }
                // Non-positive latency shows as a dash.
                first.text = if (cell.latencyMs > 0) {
                    context.getString(R.string.scan_value_ms, cell.latencyMs)
                } else {
                    "—"
                }
                // Negative loss, such as the -1 default, shows as a dash, while 0 is shown as a
                // real value.
                second.text = if (cell.lossPct >= 0) {
                    context.getString(R.string.scan_value_percent, cell.lossPct)
                } else {
                    "—"
                }
                // Dim the rows the filter does not match.
                val color = if (filter.passes(hit.node)) holder.plainColors else holder.mutedColors
                holder.columns.forEach { it.setTextColor(color) }
            }
            // Every bind sets the background explicitly, so a recycled view never keeps another
            // row's highlight.
            holder.itemView.setBackgroundColor(
                if (position == selectedIndex) {
                    highlight(holder.itemView.context)
                } else Color.TRANSPARENT,
            )
        }
    }

    /**
     * Builds the four text columns and their plain and muted colors once per holder, so binding
     * only chooses between them.
     */
    class HitHolder(val binding: LayoutScanEntryRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val columns = listOf(binding.address, binding.port, binding.first, binding.second)
        val plainColors: ColorStateList = binding.address.textColors
        /**
         * Same colors as the plain ones with alpha MUTED_ALPHA, used for rows the filter does not
         * match.
         */
        val mutedColors: ColorStateList = plainColors.withAlpha(MUTED_ALPHA)
    }

    companion object {
        /**
         * Shared by Contract, requestOf and useSelected, so the keys on both sides of the result
         * must stay identical.
         */
        private const val EXTRA_PROFILE_ID = "profileId"

        private const val EXTRA_DRAFT_TYPE = "draftType"
        private const val EXTRA_DRAFT_JSON = "draftJson"
        private const val EXTRA_DRAFT_GROUP = "draftGroup"
        private const val EXTRA_DRAFT_ENDPOINT = "draftEndpoint"

        private const val EXTRA_CIDR = "cidr"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_LATENCY = "latency"
        private const val EXTRA_LOSS = "loss"
        private const val EXTRA_JUNK = "junk"
        private const val EXTRA_HTTP2 = "http2"
        private const val EXTRA_OWN_ADDRESS = "ownAddress"

        /**
         * Keys into FinderModel's SavedStateHandle, and each is read back after a restore.
         */
        private const val KEY_RUN = "run"
        private const val KEY_ERROR = "error"
        private const val KEY_ORIGIN = "origin"
        private const val KEY_SELECTED = "selected"
        private const val KEY_BY_USER = "byUser"
        private const val KEY_STARTED_AT = "startedAt"
        private const val KEY_FILTER = "filter"

        private const val MUTED_ALPHA = 97

        /** Identity of a row, for following the user's choice across a redraw of the table. */
        private fun key(entry: IpListEntry): String = "${entry.port}|${entry.cidr}"

        /**
         * Where handshakes from this profile land when an endpoint override applies to it, or
         * empty when none does.
         */
        private fun overrideOrigin(draft: ProxyEntity?): String {
            // Only a draft is checked. For a saved profile without a draft, the result is always
            // empty, so no origin notice appears.
            if (draft == null) return ""
            // Any failure while resolving is logged and treated as no override.
            try {
                // A blocked override does not apply, so there is no other origin.
                if (EndpointSources.overrideBlocker(draft).isNotEmpty()) return ""
                val effective = EndpointSources.effective(draft)
                val resolution = EndpointSources.resolve(effective)
                // When resolution yields no address, no override applies and the origin is empty.
                if (resolution.address.isEmpty()) return ""
                return resolution.origin
            } catch (e: Exception) {
                Logs.w(e)
            }
            return ""
        }
    }

}
