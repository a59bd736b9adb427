/*
 * Shows one proxy group's profiles in a RecyclerView, keeping the group's full member order in
 * memory but loading full profile entities lazily in batches around the visible rows. reload()
 * fetches the group, members and some entities on the IO dispatcher, apply() merges them into the
 * cache and state, and publish() turns memberIds into the visible id list and dispatches row
 * updates. Search filtering, live traffic counters, connection-test phases, undoable removal and
 * drag reordering with a pinned block all feed that same visible list. A generation counter
 * discards row loads that a newer reload made stale, and reloads requested during a drag or an
 * open confirmation dialog are deferred through reloadAgain.
 */
package io.nekohasekai.sagernet.ui.profiles

import android.annotation.SuppressLint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProfileName
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.test.RowPhase
import io.nekohasekai.sagernet.ui.test.TestUiState
import io.nekohasekai.sagernet.widget.UndoSnackbarManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Also listens for profile, group and undo-snackbar events. Every repository callback below
 * switches to the main thread via fragment.onMain before touching adapter state.
 */
class ProfileListAdapter(internal val fragment: ProfileListFragment) : RecyclerView.Adapter<ProfileRowHolder>(), ProfileManager.Listener, GroupRepo.Listener, UndoSnackbarManager.Interface<ProxyEntity> {

    companion object {

        /**
         * Payload that makes the row rebind its content. A bind carrying other payloads also falls
         * back to a full bind.
         */
        const val PAYLOAD_CONTENT = 1

        /**
         * When every payload is this one and the holder already shows the same profile,
         * onBindViewHolder runs only holder.bindState().
         */
        const val PAYLOAD_STATE = 2

        private const val CACHE_SIZE = 300

        /**
         * Rows on each side of a position or of the visible window that are requested or kept,
         * e.g. position 100 covers 60..140.
         */
        private const val PREFETCH = 40

        /**
         * Maximum number of ids handed to one loadRows call.
         */
        private const val LOAD_BATCH = 200

        /**
         * When the old and new list sizes together exceed this, e.g. 1500 + 600 = 2100,
         * publishRows skips DiffUtil and refreshes everything.
         */
        private const val DIFF_LIMIT = 2000

        /**
         * While a test runs, table moves trigger a reload at most once per this many milliseconds;
         * otherwise the list is only marked stale.
         */
        private const val TEST_RELOAD_MS = 5_000L

        /**
         * Debounce passed to refilter when an already non-blank query changes; the first non-blank
         * query filters immediately.
         */
        private const val QUERY_DEBOUNCE_MS = 200L

        /**
         * Member type whose rows are hidden when the host sets hideAutoSelectors.
         */
        private const val AUTO_SELECTOR = "autoselector"
    }

    init {
        // Item ids are profile ids (see getItemId), so holders keep their identity across
        // notifyDataSetChanged and moves.
        setHasStableIds(true)
    }

    /**
     * Fixed for the adapter's lifetime; entities reporting another group are ignored everywhere.
     */
    val groupId: Long = fragment.groupId

    var group: ProxyGroup? = null
        private set

    /**
     * Full ordered member list, including hidden, filtered-out and auto-selector rows; ids holds
     * the visible subset.
     */
    var memberIds: List<Long> = emptyList()
        private set

    private var autoSelectors = emptySet<Long>()

    private var pinned = emptySet<Long>()

    /**
     * Id of the last pinned visible row, or 0 when no row, or every row, is pinned, or in
     * multi-column mode.
     */
    var pinEdge = 0L
        private set

    /**
     * Visible pinned rows other than the dragged one, counted at startDrag and used by dropPinned.
     */
    private var pinnedOthers = 0

    var loaded = false
        private set

    /**
     * Set when a table change was not applied at once; onShown reloads only while it is set.
     */
    private var stale = false

    /**
     * Uptime of the last applied reload, used for the TEST_RELOAD_MS throttle.
     */
    private var reloadedAt = 0L

    /**
     * Incremented at the start of every reload pass; a row batch started under an older value is
     * re-queued instead of cached.
     */
    internal var generation = 0

    private var reloadJob: Job? = null

    /**
     * Records a reload requested while dragging, confirming or while a reload job is active; the
     * reload loop, endDrag and the dialog dismissal run it later.
     */
    private var reloadAgain = false

    private var filterJob: Job? = null

    /**
     * Null means no filter. Otherwise only these ids are visible, so an empty set hides every row.
     */
    internal var matches: Set<Long>? = null

    internal var refilterAgain = false

    /**
     * Holds back fragment.onFirstLoad when the first load happens with a query, until
     * publishMatches shows the first filter result.
     */
    internal var firstLoadPending = false

    private var rowLoader: Job? = null

    /**
     * True while the order-change dialog is open; blocks dragging and reloads.
     */
    private var confirming = false

    var dragging = false
        private set

    /**
     * 0 when no drag is in progress.
     */
    private var draggedId = 0L

    /**
     * Position at drag start, -1 otherwise; dropping back there persists nothing.
     */
    private var draggedFrom = -1

    /**
     * Set by move(); endDrag persists an order only when it is true.
     */
    private var orderChanged = false

    // Bounded cache of loaded rows; touch() moves an entry to the end so the least recently bound is evicted first
    private val cache = ProfileListAdapterCache()

    /**
     * Ids waiting to be loaded, in request order, so each batch takes the oldest requests first.
     */
    private val pendingRows = LinkedHashSet<Long>()

    /**
     * Ids inside a batch currently loading, so requestRows does not queue them twice.
     */
    private val loadingRows = HashSet<Long>()

    /**
     * Latest traffic per profile, overlaid on entities loaded later by withLiveTraffic.
     */
    private val liveTraffic = HashMap<Long, TrafficData>()

    private val ids = ArrayList<Long>()

    /**
     * Lazily built id-to-position map; set to null whenever ids changes.
     */
    private var positions: HashMap<Long, Int>? = null

    private var query = ""

    /**
     * Cleared when the query becomes empty, together with indexedGeneration going back to -1.
     */
    internal val searchIndex = ConcurrentHashMap<Long, SearchKey>()

    internal var indexedGeneration = -1

    /**
     * Rows removed with a pending undo; excluded from the visible list until undo or commit.
     */
    private val hidden = HashSet<Long>()

    private var testState: TestUiState? = null

    /**
     * Test phase per member while a test is running; finished (DONE) rows are left out.
     */
    private var phases: Map<Long, RowPhase> = emptyMap()

    /**
     * Rows whose traffic changed while the list was scrolling; flushPendingTraffic notifies them
     * later.
     */
    private val pendingTraffic = HashSet<Long>()

    private val serviceSettingListener = ProfileListAdapterServiceSettingListener(this)

    class SearchKey(
            val type: String?,
            val jsonLength: Int,
            val jsonHash: Int,
            val text: String,
            val testHash: Int,
            val test: ProfileTestFilter.Key?,
    )

    val host: ConfigurationFragment? get() = fragment.host

    private val multiColumn get() = fragment.isMultiColumn

    val showServices get() = group?.showServices ?: true

    val visibleColumns get() = group?.visibleColumns ?: 79

    fun isPinned(id: Long) = id in pinned

    /**
     * Counts leading members that are pinned and stops at the first unpinned one, e.g. members [a,
     * b, c] with pinned {a, c} gives 1.
     */
    fun pinnedHead(): Int {
        var n = 0
        while (n < memberIds.size && memberIds[n] in pinned) n++
        return n
    }

    /**
     * Returns an empty map when there is no test state or the test is not running, so finishing a
     * test clears every phase.
     */
    private fun computePhases(): Map<Long, RowPhase> {
        val state = testState ?: return emptyMap()
        if (!state.running) return emptyMap()

        val map = HashMap<Long, RowPhase>()
        for (id in memberIds) {
            val row = state.rows[id] ?: continue
            if (row.phase == RowPhase.DONE) continue
            map[id] = row.phase
        }
        return map
    }

    val isCompact get() = fragment.isCompact

    val isCompactRow get() = fragment.isCompactRow

    /**
     * Drag needs a loaded, unfiltered list outside select mode and outside the confirmation
     * dialog. An active selection blocks starting a drag but not continuing one, and the service
     * must be able to stop or be stopped.
     */
    fun canDrag(): Boolean {
        val host = host ?: return false
        if (host.select || isFiltered) return false
        if (!loaded || confirming) return false
        if (!dragging) {
            if (host.selection.active) return false
        }
        val state = DataStore.serviceState
        return state.canStop || state == BaseService.State.Stopped
    }

    val isFiltered get() = query.isNotBlank()

    val displayedIds: List<Long> get() = ids

    /**
     * Merges one reload result. With full set, the cache is rebuilt from the loaded entities
     * alone; otherwise existing entries are kept for ids still in the group.
     */
    private fun apply(
            group: ProxyGroup,
            members: List<ProfileName>,
            loaded: List<ProxyEntity>,
            full: Boolean,
    ) {
        val previous = this.group
        // Never true on the first apply, since no previous group is known then.
        val changedColumns = previous != null && (previous.visibleColumns != group.visibleColumns || previous.showServices != group.showServices)
        this.group = group
        val previousPinned = pinned
        pinned = group.pinned.toHashSet()

        memberIds = members.map { it.id }
        autoSelectors = members.filter { it.type == AUTO_SELECTOR }.mapTo(HashSet()) { it.id }
        val memberSet = memberIds.toHashSet()

        // Snapshot taken before the cache is pruned, so an unchanged entity keeps its old instance
        // and its row is not rebound.
        val previousEntities = HashMap(cache)
        if (full) cache.clear() else cache.keys.retainAll(memberSet)
        pendingRows.retainAll(memberSet)
        liveTraffic.keys.retainAll(memberSet)
        hidden.retainAll(memberSet)

        val changed = HashSet<Long>()
        for (entity in loaded) {
            // Skips entities that report another group.
            if (entity.groupId != groupId) continue
            withLiveTraffic(entity)
            val old = previousEntities[entity.id]
            if (old != null && old == entity) {
                cache[entity.id] = old
            } else {
                cache[entity.id] = entity
                changed.add(entity.id)
            }
        }

        val oldPhases = phases
        phases = computePhases()
        // Rows whose phase appeared, changed or disappeared are rebound as well.
        if (phases != oldPhases) {
            for (id in memberIds) if (oldPhases[id] != phases[id]) changed.add(id)
        }

        // Rows that were unpinned while still members, and rows newly pinned, are rebound.
        if (pinned != previousPinned) {
            for (id in previousPinned) if (id !in pinned && id in memberSet) changed.add(id)
            for (id in pinned) if (id !in previousPinned) changed.add(id)
        }

        val wasLoaded = this.loaded
        this.loaded = true
        // On the first load with a query, nothing is shown until the filter publishes its first
        // result.
        if (!wasLoaded && isFiltered) {
            matches = emptySet()
            firstLoadPending = true
        }
        publish(changed, changedColumns)
        fragment.showEmpty(memberIds.isEmpty())
        if (!wasLoaded && !firstLoadPending) fragment.onFirstLoad()

        // The else belongs to the inner if: when filtered, a running filter job only sets
        // refilterAgain, otherwise a new filter starts; unfiltered lists do nothing here.
        if (isFiltered) if (filterJob?.isActive == true) refilterAgain = true
        else refilter()
    }

    /**
     * An uncached visible row is still notified so its bind requests a load. Unchanged counters
     * are skipped, and while scrolling the rebind waits in pendingTraffic.
     */
    private fun applyTraffic(updates: List<TrafficData>) {
        for (update in updates) {
            liveTraffic[update.id] = update
            val entity = cache[update.id]
            if (entity == null) {
                if (positionOf(update.id) >= 0) notifyId(update.id, PAYLOAD_CONTENT)
                continue
            }

            if (entity.tx == update.tx && entity.rx == update.rx) continue
            entity.tx = update.tx
            entity.rx = update.rx
            if (fragment.isScrolling) pendingTraffic.add(update.id)
            else notifyId(update.id, PAYLOAD_CONTENT)
        }
    }

    /**
     * Returns null without inserting anything when the id is not cached.
     */
    private fun touch(id: Long): ProxyEntity? {
        return cache.remove(id)?.also { cache[id] = it }
    }

    /**
     * Only ever raises the counters, e.g. stored rx 500 and live rx 300 keep 500.
     */
    private fun withLiveTraffic(entity: ProxyEntity) {
        val live = liveTraffic[entity.id] ?: return
        if (live.rx > entity.rx) entity.rx = live.rx
        if (live.tx > entity.tx) entity.tx = live.tx
    }

    override fun getItemCount() = ids.size

    override fun getItemId(position: Int) = ids[position]

    override fun getItemViewType(position: Int) =
            if (isCompactRow) R.layout.layout_profile_compact else R.layout.layout_profile

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ProfileRowHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false), this)

    override fun onBindViewHolder(holder: ProfileRowHolder, position: Int) =
            onBindViewHolder(holder, position, emptyList())

    /**
     * A missing entity shows a placeholder only if the holder is not already showing this id, so a
     * holder reused for the same row keeps its old content while the load runs.
     */
    override fun onBindViewHolder(
            holder: ProfileRowHolder,
            position: Int,
            payloads: List<Any>,
    ) {
        val id = ids[position]
        val entity = touch(id)
        if (entity == null) {
            if (holder.boundProfile?.id != id) holder.bindPlaceholder()
            requestRows(position)
            return
        }
        
        // State-only fast path: requires state payloads, already bound content and the same
        // profile.
        if (payloads.isNotEmpty() && payloads.all { it == PAYLOAD_STATE }
                && holder.contentBound
                && holder.boundProfile?.id == entity.id) {
            holder.bindState()
        } else {
            holder.bind(entity)
        }
    }

    /**
     * Queues uncached ids around the position, e.g. position 10 queues 0..50, then starts a loader
     * unless one is already running.
     */
    private fun requestRows(position: Int) {
        val from = max(0, position - PREFETCH)
        val to = min(ids.size - 1, position + PREFETCH)
        if (from <= to) for (index in from..to) {
            val id = ids[index]
            if (id !in cache && id !in loadingRows) pendingRows.add(id)
        }

        if (rowLoader?.isActive == true) return
        val scope = fragment.scope ?: return
        rowLoader = scope.launch(Dispatchers.Main) {
            while (true) {
                // Drop requests for rows that scrolled out of the prefetch window
                val range = screen()
                // Queued ids outside the current window are dropped, so fast scrolling does not
                // load rows that are no longer near the screen.
                if (range != null) pendingRows.retainAll { positionOf(it) in range }
                if (pendingRows.isEmpty()) break

                val batch = pendingRows.take(LOAD_BATCH)
                pendingRows.removeAll(batch.toSet())
                loadingRows.addAll(batch)
                val gen = generation
                // An IOException ends the loader; the failed batch leaves loadingRows in finally
                // and is loaded again only when a later bind requests it.
                val loaded = try {
                    withContext(Dispatchers.IO) { loadRows(batch) }
                } catch (e: IOException) {
                    Logs.w(e)
                    return@launch
                } finally {
                    loadingRows.removeAll(batch.toSet())
                }

                // A reload ran meanwhile, so results may be outdated; ids that are still visible
                // and uncached are re-queued and loaded in a new pass.
                if (gen != generation) {
                    batch.forEach { if (it !in cache && positionOf(it) >= 0) pendingRows.add(it) }
                    continue
                }
                for (entity in loaded) {
                    // Ids a reload already cached, or entities now in another group, are not
                    // overwritten.
                    if (entity.groupId != groupId || entity.id in cache) continue
                    withLiveTraffic(entity)
                    cache[entity.id] = entity
                    notifyId(entity.id, PAYLOAD_CONTENT)
                }
            }
        }
    }

    /**
     * Visible range widened by PREFETCH on both sides; null without a LinearLayoutManager or
     * before any item is laid out.
     */
    private fun screen(): IntRange? {
        val manager = fragment.list.layoutManager as? LinearLayoutManager ?: return null
        val first = manager.findFirstVisibleItemPosition()
        val last = manager.findLastVisibleItemPosition()
        if (first == -1 || last == -1) return null
        return max(0, first - PREFETCH)..min(ids.size - 1, last + PREFETCH)
    }

    private fun screenRows(): List<Long>? {
        val window = screen() ?: return null
        return window.map { ids[it] }
    }

    /**
     * The pin edge depends on the new ids, so it is updated after the rows.
     */
    private fun publish(changed: Set<Long>, columnsChanged: Boolean) {
        publishRows(changed, columnsChanged)
        updatePinEdge()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun publishRows(changed: Set<Long>, columnsChanged: Boolean) {
        val old = ids
        val new = visibleIds()
        if (new == old) {
            if (columnsChanged) {
                notifyItemRangeChanged(0, ids.size, PAYLOAD_CONTENT)
            } else {
                for (id in changed) notifyId(id, PAYLOAD_CONTENT)
            }
            return
        }

        val before = ArrayList(ids)

        ids.clear()
        ids.addAll(new)
        positions = null

        if (multiColumn || before.isEmpty() || before.size + new.size > DIFF_LIMIT) {
            notifyDataSetChanged()
            return
        }
        // The callback receives copies of the old list and the changed ids, so later changes to
        // ids or changed do not affect the diff.
        val result = DiffUtil.calculateDiff(ProfileListAdapterPublishRowsCallback(before, new, columnsChanged, HashSet(changed)))
        result.dispatchUpdatesTo(this)
    }

    /**
     * Builds the map once per change to ids; positions is reset wherever ids is rewritten.
     */
    private fun positionOf(id: Long): Int {
        val index = positions ?: HashMap<Long, Int>(ids.size * 2).also { index ->
            ids.forEachIndexed { position, value -> index[value] = position }
            positions = index
        }
        return index[id] ?: -1
    }

    /**
     * A row is visible when it is not hidden for undo, not a hidden auto-selector, and inside
     * matches when a filter is active.
     */
    private fun visibleIds(): List<Long> {
        val matches = matches
        val hideAutoSelectors = host?.hideAutoSelectors == true
        return memberIds.filter {
            it !in hidden && !(hideAutoSelectors && it in autoSelectors) && (matches == null || it in matches)
        }
    }

    /**
     * Zeroes cached entities in place and drops live values, so withLiveTraffic cannot restore old
     * counters.
     */
    fun clearTraffic() {
        liveTraffic.clear()
        for (entity in cache.values) {
            entity.tx = 0
            entity.rx = 0
        }
        notifyAllContent()
    }

    fun clearTraffic(id: Long) {
        liveTraffic.remove(id)
        cache[id]?.let {
            it.tx = 0
            it.rx = 0
        }
        notifyId(id, PAYLOAD_CONTENT)
    }

    fun notifyId(id: Long, payload: Int) {
        val position = positionOf(id)
        if (position >= 0) notifyItemChanged(position, payload)
    }

    fun notifyAllContent() = notifyItemRangeChanged(0, ids.size, PAYLOAD_CONTENT)

    /**
     * Null refreshes the state of every row.
     */
    fun notifyState(ids: Collection<Long>?) {
        if (ids == null) notifyItemRangeChanged(0, this.ids.size, PAYLOAD_STATE)
        else for (id in ids) notifyId(id, PAYLOAD_STATE)
    }

    /**
     * Rows whose phase changed are rebound; rows that left the phase map are reloaded from storage
     * to show their results.
     */
    fun onTestState(state: TestUiState) {
        // True only on the transition from running to not running; then onShown reloads if a
        // change was deferred during the test.
        val wasRunning = this.testState?.running == true && !state.running
        this.testState = state
        if (wasRunning && host?.currentGroupId == groupId) onShown()
        val oldPhases = phases
        phases = computePhases()
        if (phases != oldPhases) {
            for (id in oldPhases.keys + phases.keys) {
                val old = oldPhases[id]
                if (old != phases[id]) notifyId(id, PAYLOAD_CONTENT)
            }

            val missing = oldPhases.keys.filter { it !in phases }
            if (missing.isNotEmpty()) refreshEntities(missing)
        }
    }

    /**
     * Refreshes only cached rows. Results are dropped if a drag has started, since drop rewrites
     * the order.
     */
    private fun refreshEntities(ids: List<Long>) {
        val needed = ids.filter { it in cache }
        if (needed.isEmpty()) return

        val scope = fragment.scope ?: return
        scope.launch(Dispatchers.Main.immediate) {
            val refreshed = withContext(Dispatchers.IO) { freshProfiles(needed) }
            if (dragging) return@launch

            var needsRefilter = false
            for (entity in refreshed) {
                val old = cache[entity.id] ?: continue
                if (entity.groupId != groupId) continue
                withLiveTraffic(entity)
                if (old == entity) continue
                cache[entity.id] = entity
                // These fields feed the search keys, so a change marks the filter for a rebuild.
                if (old.type != entity.type
                        || old.outboundJson != entity.outboundJson
                        || old.testCountry != entity.testCountry
                        || old.serviceChecks != entity.serviceChecks) needsRefilter = true
                notifyId(entity.id, PAYLOAD_CONTENT)
            }
            if (needsRefilter && isFiltered) {
                // Same reset that refilter uses when it clears searchIndex.
                indexedGeneration = -1
                refilter()
            }
        }
    }

    /**
     * Cancels the previous job but passes it to runRefilter together with the debounce and the
     * trimmed, lowercased query.
     */
    internal fun refilter(debounce: Long = 0) {
        val previous = filterJob
        previous?.cancel()
        filterJob = null
        refilterAgain = false

        val query = query.trim().lowercase()
        // An empty query clears the index and publishes null only if a filter was showing.
        if (query.isEmpty()) {
            searchIndex.clear()
            indexedGeneration = -1
            if (matches != null) publishMatches(null)
            return
        }

        val scope = fragment.scope ?: return
        filterJob = scope.launch(Dispatchers.Main.immediate) {
            runRefilter(debounce, previous, query)
        }
    }

    /**
     * Setting matches and publishing is what actually shows the filter result; it also releases a
     * deferred onFirstLoad.
     */
    internal fun publishMatches(matches: Set<Long>?) {
        this.matches = matches
        publish(emptySet(), false)
        if (firstLoadPending) {
            firstLoadPending = false
            fragment.onFirstLoad()
        }
    }

    /**
     * Before the first load the query is only stored; apply starts filtering once rows arrive.
     */
    fun setQuery(query: String) {
        if (query == this.query) return
        val wasFiltered = isFiltered
        this.query = query
        if (loaded) refilter(if (wasFiltered) QUERY_DEBOUNCE_MS else 0)
    }

    override suspend fun onAdd(entity: ProxyEntity) {
        if (entity.groupId != groupId) return
        fragment.onMain { reload() }
    }

    /**
     * Returns without reloading when payloadChanged is true or the entity belongs to another
     * group.
     */
    override suspend fun onUpdated(entity: ProxyEntity, payloadChanged: Boolean) {
        if (payloadChanged || entity.groupId != groupId) return
        fragment.onMain { reload() }
    }

    override suspend fun onUpdated(data: List<TrafficData>) {
        fragment.onMain { applyTraffic(data) }
    }

    override suspend fun onRemoved(groupId: Long, entityId: Long) {
        if (groupId != this.groupId) return
        fragment.onMain { reload() }
    }

    override suspend fun groupAdd(group: ProxyGroup) {}

    /**
     * Rebinds all rows when columns or service display change. Reloads only when loaded and
     * pinnedJson differs, despite the variable's name.
     */
    override suspend fun groupUpdated(group: ProxyGroup) {
        if (group.id != groupId) return
        fragment.onMain {
            val changedColumns = this.group?.visibleColumns != group.visibleColumns
                    || this.group?.showServices != group.showServices
            val changedPinned = this.group?.pinnedJson == group.pinnedJson
            this.group = group
            if (changedColumns) notifyAllContent()
            if (!changedPinned && loaded) reload()
        }
    }

    override suspend fun groupUpdated(groupId: Long) {
        if (groupId != this.groupId) return
        fragment.onMain { reload() }
    }

    override suspend fun groupRemoved(groupId: Long) {}

    fun onShown() {
        if (stale) reload()
    }

    /**
     * A change without a move only marks the list stale. A move reloads, unless a test runs and
     * the last reload is recent, e.g. reload at 10 000 ms and a move at 12 000 ms during a test
     * only sets stale.
     */
    fun onTableChanged(moved: Boolean): Job? {
        if (!moved) {
            stale = true
            return null
        }
        val running = testState?.running == true
        if (!running || SystemClock.uptimeMillis() - reloadedAt >= TEST_RELOAD_MS) return reload()
        stale = true
        return null
    }

    fun phaseOf(id: Long) = phases[id]

    // Rows around the top, the last scroll position and the selected profile, loaded first
    internal fun firstRows(group: ProxyGroup?, members: List<ProfileName>, selected: Long): List<Long> {
        val rows = LinkedHashSet<Long>()
        fun around(index: Int) {
            if (index < 0) return
            for (i in max(0, index - PREFETCH) until min(members.size, index + PREFETCH)) {
                rows.add(members[i].id)
            }
        }
        around(0)
        around(group?.scrollLastProfile ?: -1)
        if (selected > 0L) around(members.indexOfFirst { it.id == selected })
        return rows.toList()
    }

    /**
     * Returns the running job when one is active. The loop repeats while requests arrive during a
     * pass.
     */
    fun reload(): Job? {
        if (dragging || confirming) {
            reloadAgain = true
            return null
        }
        reloadJob?.let { if (it.isActive) {
            reloadAgain = true
            return it
        } }
        val scope = fragment.scope ?: return null
        reloadJob = scope.launch(Dispatchers.Main.immediate) {
            do {
                reloadAgain = false
                stale = false
                generation++
                val screen = if (loaded) screenRows() else null
                val keep = if (loaded) screen ?: ArrayList(cache.keys) else null
                val selected = host?.pickedOrSelectedId() ?: 0L
                val result = withContext(Dispatchers.IO) { reloadProfiles(this@ProfileListAdapter, keep, selected) }
                // A null group ends the loop without applying anything.
                val group = result.first ?: break
                // A drag or dialog that started during the IO work defers this result to a later
                // reload.
                if (dragging || confirming) {
                    reloadAgain = true
                    break
                }
                apply(group, result.second, result.third, screen != null)
                reloadedAt = SystemClock.uptimeMillis()
            } while (reloadAgain)
        }
        return reloadJob
    }

    /**
     * Rebinds a row whose displayed counters differ from the cached entity, deferring while
     * scrolling.
     */
    override fun onViewAttachedToWindow(holder: ProfileRowHolder) {
        super.onViewAttachedToWindow(holder)
        val entity = cache[holder.itemId] ?: return
        if (holder.boundTx == entity.tx && holder.boundRx == entity.rx) return
        if (fragment.isScrolling) {
            pendingTraffic.add(entity.id)
            return
        }
        notifyId(entity.id, PAYLOAD_CONTENT)
    }

    override fun onViewRecycled(holder: ProfileRowHolder) {
        holder.onRecycled()
    }

    fun flushPendingTraffic() {
        if (pendingTraffic.isEmpty()) return
        for (id in pendingTraffic) notifyId(id, PAYLOAD_CONTENT)
        pendingTraffic.clear()
    }

    /**
     * The settings listener is registered only while the adapter is attached.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        DataStore.configurationStore.registerChangeListener(serviceSettingListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        DataStore.configurationStore.unregisterChangeListener(serviceSettingListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Pending undo removals are flushed first, so no hidden row is still waiting while the order
     * changes.
     */
    fun startDrag(entity: ProxyEntity) {
        dragging = true
        orderChanged = false
        fragment.undoManager?.flush()
        draggedId = entity.id
        draggedFrom = positionOf(entity.id)
        pinnedOthers = ids.count { it in pinned && it != entity.id }
        host?.selection?.startFromDrag(entity)
    }

    /**
     * Reorders ids locally only; the new order is persisted in endDrag.
     */
    fun move(from: Int, to: Int) {
        if (from == to) return
        ids.add(to, ids.removeAt(from))
        positions = null
        notifyItemMoved(from, to)
        orderChanged = true
        updatePinEdge()
    }

    fun endDrag() {
        if (!dragging) return
        dragging = false
        val moved = orderChanged
        orderChanged = false

        val target = if (moved) dropTarget() else null
        if (target != null) {
            val id = draggedId
            // Pinned drops, and groups that do not keep a sort order, move at once; otherwise the
            // user must confirm.
            val pinned = dropPinned(ids.indexOf(id))
            if (pinned || group?.keepsSorted() != true) drop(id, target, pinned)
            else confirmDrop(id, target, pinned)
        } else if (moved) publish(emptySet(), false)

        draggedId = 0
        draggedFrom = -1
        updatePinEdge()

        host?.selection?.onDragFinished(moved)
        host?.onDragEnded()
        if (reloadAgain) reload()
    }

    /**
     * Returns a neighbour id and whether that neighbour sits directly above the dropped row, e.g.
     * in [a, X, b] an unpinned X gives (b, false). Pinned drops prefer the row above.
     */
    private fun dropTarget(): Pair<Long, Boolean>? {
        val index = ids.indexOf(draggedId)
        if (index < 0 || index == draggedFrom || ids.size < 2) return null
        if (dropPinned(index)) {
            if (index > 0) return Pair(ids[index - 1], true)
            return Pair(ids[1], false)
        } else if (index + 1 < ids.size) {
            return Pair(ids[index + 1], false)
        } else {
            return Pair(ids[index - 1], true)
        }
    }

    /**
     * With pinnedOthers 2, positions 0 and 1 are pinned, and position 2 is pinned only if the
     * dragged row already was.
     */
    private fun dropPinned(index: Int) = index < pinnedOthers || (index == pinnedOthers && draggedId in pinned)

    private fun confirmDrop(id: Long, target: Pair<Long, Boolean>, pinned: Boolean) {
        // Without a context the drag is reverted by republishing the stored order.
        val context = fragment.context ?: return publish(emptySet(), false)
        confirming = true
        var accepted = false
        MaterialAlertDialogBuilder(context)
                .setTitle(R.string.profiles_order_change_title)
                .setMessage(R.string.profiles_order_change_message)
                .setPositiveButton(R.string.move) { _, _ -> accepted = true }
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener {
                    confirming = false
                    when {
                        !accepted -> publish(emptySet(), false)
                        // Drops only if the row is still visible after the dialog; a cancel
                        // republishes the previous order.
                        positionOf(id) >= 0 -> drop(id, target, pinned)
                        else -> publish(emptySet(), false)
                    }
                    if (reloadAgain) reload()
                }
                .show()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun drop(id: Long, target: Pair<Long, Boolean>, pinned: Boolean) {
        // The visible order becomes the member order, with hidden rows appended after it.
        memberIds = ids.toList() + memberIds.filter { it in hidden }

        if (pinned != (id in this.pinned)) {
            // The pin flag changes locally at once so the row redraws before the stored move
            // finishes.
            this.pinned = if (pinned) this.pinned + id else this.pinned.filter { it != id }.toSet()
            notifyId(id, PAYLOAD_CONTENT)
        }
        runOnDefaultDispatcher {
            ProfileManager.moveProfile(groupId, id, target.first, target.second)
        }
        // Multi-column layouts are refreshed fully after a drop.
        if (multiColumn) notifyDataSetChanged()
    }

    /**
     * Undone rows are unhidden and publish puts them back in member order.
     */
    override fun undo(actions: List<Pair<Int, ProxyEntity>>) {
        for ((_, entity) in actions) hidden.remove(entity.id)
        publish(emptySet(), false)
    }

    /**
     * Deletion runs off the main thread only once the snackbar commits.
     */
    override fun commit(actions: List<Pair<Int, ProxyEntity>>) {
        val removed = actions.map { it.second }
        runOnDefaultDispatcher {
            this@ProfileListAdapter.deleteProfiles(removed)
        }
    }

    /**
     * The position is read before the row is hidden, because publish removes it from ids.
     */
    fun removeWithUndo(entity: ProxyEntity) {
        val undoManager = fragment.undoManager ?: return
        val position = positionOf(entity.id).takeIf { it >= 0 } ?: return
        hidden.add(entity.id)
        publish(emptySet(), false)
        undoManager.remove(position to entity)
    }

    /**
     * During a drag, the count is pinnedOthers plus one when the dragged row lands in the pinned
     * block. The edge exists only for 1 to size-1 pinned rows, e.g. 5 rows with 2 pinned gives
     * ids[1].
     */
    fun updatePinEdge() {
        var edge = 0L
        val count = when {
            dragging && draggedId != 0L -> {
                val position = positionOf(draggedId)
                pinnedOthers + if (position >= 0 && dropPinned(position)) 1 else 0
            }

            else -> ids.count { it in pinned }
        }
        if (!multiColumn && count in 1..<ids.size) edge = ids[count - 1]
        if (edge == pinEdge) return
        pinEdge = edge

        val list = fragment.list
        // RecyclerView refuses to invalidate decorations during layout, so the call is posted
        // until the layout pass finishes.
        if (list.isComputingLayout) list.post { list.invalidateItemDecorations() }
        else list.invalidateItemDecorations()
    }

}
