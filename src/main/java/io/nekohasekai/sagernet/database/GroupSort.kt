package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import java.util.EnumMap

/**
 * Keeps groups with a sort order sorted as their profiles change. Queued changes are applied on a
 * background worker, and groups whose order changed are reloaded.
 */
object GroupSort {

    private const val ROWS_PER_QUERY = 32
    /**
     * A commit found stale is retried with fresh data, up to this many times. After that the
     * caller gets false.
     */
    private const val SORT_ATTEMPTS = 3

    /**
     * The value a profile is sorted by: [level] first, then [number], then [text].
     *
     * - [missing]: the profile could not be read.
     */
    class SortKey(
        val missing: Boolean = false,
        val level: Int = 0,
        val number: Double = 0.0,
        val text: String = ""
    )

    /** Compares profile ids by their cached [SortKey]s. */
    class SortKeys(private val rule: SortRule) : Comparator<Long> {

        private val keys = HashMap<Long, SortKey>()

        /** Reads the keys of the given profiles not loaded yet. Profiles that are not found get a missing key. */
        fun load(ids: List<Long>) {
            // Each id is read once even if it is listed several times.
            val missing = ids.filterNot { keys.containsKey(it) }.distinct()
            if (missing.isEmpty()) return
            val entities =
                if (rule.readsColumns) withoutData(missing) else ProfileManager.getProfiles(missing)
            for (entity in entities) {
                keys[entity.id] = rule.keyOf(entity)
            }
            for (id in missing) {
                // Ids with no returned row get a missing key, so later lookups never fail.
                if (id !in keys) keys[id] = rule.keyOf(null)
            }
        }

        /** Reads the keys of every profile of the group with one query, when the rule reads row columns. */
        fun loadGroup(id: Long) {
            if (!rule.readsColumns) return
            for (entity in SagerDatabase.proxyDao.getWithoutDataByGroup(id)) {
                // Keys already loaded are kept.
                keys.getOrPut(entity.id) { rule.keyOf(entity) }
            }
        }

        fun get(id: Long): SortKey {
            load(listOf(id))
            // Throws when the id was never loaded. less() relies on both keys being loaded first.
            return keys.getValue(id)
        }

        fun less(a: Long, b: Long): Boolean {
            // Both ids must have been loaded; getValue throws otherwise.
            return rule.less(keys.getValue(a), keys.getValue(b))
        }

        override fun compare(a: Long, b: Long): Int {
            // Derived from less alone. Equal keys give 0, so the stable sortedWith keeps their
            // current order.
            return if (less(a, b)) -1 else if (less(b, a)) 1 else 0
        }
    }

    /**
     * The reading of a sort, resolved from the sort and the group's settings: which column it orders by,
     * in what direction, and what it needs read.
     */
    class SortRule(group: ProxyGroup, action: GroupSortAction) {

        /**
         * Both type and security sorts are resolved by the group's typeSortBy setting.
         */
        private val method = when (action.method) {
            GroupSortMethod.BY_TYPE, GroupSortMethod.BY_SECURITY -> {
                if (TypeBy.of(group.typeSortBy) == TypeBy.BY_SECURITY) {
                    GroupSortMethod.BY_SECURITY
                } else {
                    GroupSortMethod.BY_TYPE
                }
            }

            else -> action.method
        }

        private val descending = action.descending
        private val testBy = TestBy.of(group.testSortBy)
        private val trafficBy = TrafficBy.of(group.trafficSortBy)
        private val byLatency = method == GroupSortMethod.BY_LATENCY ||
                (method == GroupSortMethod.BY_TEST_RESULT && testBy == TestBy.LATENCY)
        /**
         * DataStore.skipCert is read once, when the rule is built.
         */
        private val skipCert = method == GroupSortMethod.BY_SECURITY && DataStore.skipCert

        /** Whether the keys come from row columns alone, so profiles can be read without their data. */
        val readsColumns =
            byLatency || method == GroupSortMethod.BY_TEST_RESULT || method == GroupSortMethod.BY_TRAFFIC

        fun keyOf(entity: ProxyEntity?): SortKey {
            if (entity == null) return SortKey(missing = true)
            when (method) {
                GroupSortMethod.BY_TYPE -> return SortKey(text = entity.outbound.displayType())
                GroupSortMethod.BY_NAME -> return SortKey(text = entity.outbound.name)
                GroupSortMethod.BY_ADDRESS -> return SortKey(text = entity.outbound.displayAddress())
                GroupSortMethod.BY_SECURITY -> {
                    val security = entity.outbound.effectiveSecurity(skipCert)
                    return SortKey(
                        level = security.level.ordinal, text = "${security.transport} ${security.label}"
                    )
                }

                else -> {}
            }
            if (byLatency) return SortKey(number = latencyKey(entity.latency).toDouble())
            if (method == GroupSortMethod.BY_TEST_RESULT) {
                return when (testBy) {
                    TestBy.DL_SPEED -> SortKey(number = bitrateToBps(entity.dlSpeed))
                    TestBy.UL_SPEED -> SortKey(number = bitrateToBps(entity.ulSpeed))
                    else -> SortKey(text = entity.ipOut ?: "")
                }
            }
            if (method == GroupSortMethod.BY_TRAFFIC) {
                return SortKey(
                    number = when (trafficBy) {
                        TrafficBy.DL -> entity.rx.toDouble()
                        TrafficBy.UL -> entity.tx.toDouble()
                        TrafficBy.TOTAL -> (entity.rx + entity.tx).toDouble()
                    }
                )
            }
            // Other methods compare every profile as equal, which keeps the current order.
            return SortKey()
        }

        /**
         * Equal keys are never less, so a stable sort keeps their order.
         *
         * A missing key is ordered after every present one, regardless of the direction.
         */
        fun less(a: SortKey, b: SortKey): Boolean {
            // Present before missing: when only b is missing, a is less. This comes before the
            // direction is applied.
            if (a.missing != b.missing) return b.missing
            return if (descending) ascending(b, a) else ascending(a, b)
        }

        private fun ascending(a: SortKey, b: SortKey): Boolean = if (a.level != b.level) {
            a.level < b.level
        } else if (a.number != b.number) {
            a.number < b.number
        } else {
            a.text < b.text
        }
    }

    private val queueLock = Any()
    private var workerRunning = false
    private val pendingSorts = LinkedHashMap<Long, PendingSort>()
    /**
     * Profiles are queued without a group. sortBatch resolves their groups when the batch runs.
     */
    private val pendingProfiles = EnumMap<SortInput, HashSet<Long>>(SortInput::class.java)

    /**
     * Queued work for a group:
     *  - [full]: the whole group is to be re-sorted.
     *  - [changed]: the changed profiles, keyed by the input that changed.
     */
    class PendingSort {
        var full = false
        val changed = EnumMap<SortInput, HashSet<Long>>(SortInput::class.java)
    }

    /** How a commit of a sort ended. */
    enum class Commit { MOVED, UNCHANGED, STALE }

    /**
     * Maps a latency to a sort number. Real latencies sort by value, followed by -2, then the other
     * failures, and untested (0) last.
     */
    @JvmStatic
    fun latencyKey(latency: Int): Int {
        return when {
            // Failures are placed above any ordinary latency: -2 gives 99_998, other negatives
            // give 99_999 and 0 gives 100_000.
            latency == 0 -> 100_000
            latency == -2 -> 99_998
            latency < 0 -> 99_999
            else -> latency
        }
    }

    /**
     * Parses a transfer rate such as `938 Mbps` into bits per second, for comparison. Returns -1 for `N/A`
     * and 0 when absent or not understood.
     */
    @JvmStatic
    fun bitrateToBps(bitrate: String?): Double {
        val value = bitrate ?: ""
        fun number(suffixLength: Int) =
            value.substring(0, value.length - suffixLength).trim().toDoubleOrNull() ?: 0.0
        return when {
            // Case-insensitive suffix check. For example, "938 Mbps" gives 938 * 1_000_000 =
            // 9.38e8, and "5 Xbps" gives 0.
            value.endsWith("Gbps", true) -> number(4) * 1_000_000_000

            value.endsWith("Mbps", true) -> number(4) * 1_000_000

            value.endsWith("Kbps", true) -> number(4) * 1000

            // Case-sensitive, unlike the suffixes.
            value == "N/A" -> -1.0

            else -> 0.0
        }
    }

    // The position, in the displayed list, of the first entry that does not belong to the pinned set.
    private fun pinnedHead(ids: List<Long>, pinnedJson: String?): Int {
        val pinned = ProxyGroup.parsePinned(pinnedJson).toHashSet()
        if (pinned.isEmpty()) return 0
        var head = 0
        // Only the unbroken run of pinned ids at the start counts. A pinned id further down is
        // sorted with the rest.
        while (head < ids.size && ids[head] in pinned) head++
        return head
    }

    /**
     * Saves [order] for the group, in one transaction. [action], [pinnedJson] and [ids] are what the
     * order was computed from; when the stored ones differ, nothing is written.
     *
     * When the group has no custom order yet, the members of [order] are stored as one.
     *
     * @return whether the order was written, was already in place, or was computed from stale data.
     */
    private fun commit(
        id: Long,
        ids: List<Long>,
        pinnedJson: String?,
        action: GroupSortAction,
        order: List<Long>,
    ): Commit {
        return SagerDatabase.instance.runInTransaction<Commit> {
            val group = SagerDatabase.groupDao.getById(id) ?: return@runInTransaction Commit.UNCHANGED
            // The sort or the pins changed since the order was computed. The callers read the
            // group again and retry.
            if (group.sort != action || group.pinnedJson != pinnedJson) return@runInTransaction Commit.STALE
            val current = SagerDatabase.proxyDao.getPositionsByGroup(id)
            // The member list must match exactly, in size and in order, or the computed order
            // would overwrite other changes.
            if (current.size != ids.size) return@runInTransaction Commit.STALE
            // The stored order must still be the one the sort was computed from.
            for (i in current.indices) {
                if (current[i].id != ids[i]) return@runInTransaction Commit.STALE
            }
            if (group.customOrder.isEmpty() && order.isNotEmpty()) {
                // Stored as the members sorted by id, and only when the group has none yet. This
                // happens even when the order itself is unchanged.
                SagerDatabase.groupDao.setCustomOrderJson(id, ProxyGroup.customOrderToJson(order.sorted()))
            }
            if (order == ids) return@runInTransaction Commit.UNCHANGED
            ProfileManager.writeOrder(current, order)
            Commit.MOVED
        }
    }

    /**
     * Sets the sort of group [id] to [action] and re-sorts the group.
     *
     * @return false when the group does not exist.
     */
    suspend fun sortProfiles(id: Long, action: GroupSortAction): Boolean {
        // Checked first so that a missing group neither gets a sort stored nor is resorted.
        if (GroupRepo.get(id) == null) return false
        setSort(id, action)
        if (resort(id)) GroupRepo.postReload(id)
        return true
    }

    /**
     * Inserts the first [head] entries of [ids] at their sorted places among the rest, which is taken to be
     * sorted already.
     */
    internal fun sortedArrangement(group: ProxyGroup, ids: List<Long>, head: Int): List<Long> {
        // With no head, the list is returned as given.
        if (head <= 0) return ids
        val rule = SortRule(group, group.sort)
        val keys = SortKeys(rule)
        keys.loadGroup(group.id)
        // A mutable copy, because the head entries are inserted into it.
        val list = ArrayList(ids.subList(head, ids.size))
        for (id in ids.subList(0, head)) {
            val element = id
            val key = keys.get(element)

            var i = 0
            var j = list.size
            while (i < j) {
                val h = (i + j) ushr 1
                // Upper-bound search: an equal key goes right, so the entry lands after existing
                // entries with the same key.
                if (rule.less(key, keys.get(list[h]))) j = h else i = h + 1
            }
            list.add(i, element)
        }
        return list
    }

    /** Stores [action] as the sort of group [id]. */
    suspend fun setSort(id: Long, action: GroupSortAction) {
        // RAW is never stored as descending.
        val descending = action.method != GroupSortMethod.RAW && action.descending
        val (stored, changed) = SagerDatabase.instance.runInTransaction<Pair<Boolean, Boolean>> {
            val group = SagerDatabase.groupDao.getById(id) ?: return@runInTransaction false to false
            val arranging = reads(action.method, SortInput.MEMBERSHIP)
            val order = when {
                // Switching to a kept order: the current arrangement is saved first.
                !group.keepsSorted() && arranging -> {
                    ProfileManager.saveArrangementLocked(group)
                    false
                }
                // Switching away from a kept order: the group is arranged again.
                group.keepsSorted() && !arranging -> ProfileManager.arrangeLocked(group)
                else -> false
            }
            // The setSort result is the number of affected rows, so a positive count means the
            // sort was stored.
            (SagerDatabase.groupDao.setSort(id, action.method.ordinal, descending) > 0) to order
        }
        if (stored) GroupRepo.postUpdate(id)
        if (changed) GroupRepo.postReload(id)
    }

    /**
     * Sorts the members of group [id] after its pinned head by the group's sort.
     *
     * @return whether the list order changed.
     */
    fun resort(id: Long): Boolean {
        repeat(SORT_ATTEMPTS) {
            // Read again on each attempt. Gives up when the group is gone or no longer kept
            // sorted.
            val group = GroupRepo.get(id)?.takeIf { it.keepsSorted() } ?: return false
            val action = group.sort
            val pinnedJson = group.pinnedJson
            val ids = ProfileManager.memberIds(id)
            val pinnedHead = pinnedHead(ids, pinnedJson)
            val keys = SortKeys(SortRule(group, action))
            keys.loadGroup(id)
            // The pinned entries stay at the head; only the rest is sorted.
            keys.load(ids.subList(pinnedHead, ids.size))
            val sorted = ids.subList(0, pinnedHead) + ids.subList(pinnedHead, ids.size).sortedWith(keys)
            when (commit(id, ids, pinnedJson, action, sorted)) {
                Commit.MOVED -> return true
                Commit.UNCHANGED -> return false
                Commit.STALE -> {}
            }
        }
        return false
    }

    /**
     * Moves the given profiles of group [id] to their sorted places, leaving the other members in their
     * order. Falls back to [resort] when too many of them moved.
     *
     * @return whether the position changed.
     */
    fun reposition(id: Long, moved: Collection<Long>): Boolean {
        if (moved.isEmpty()) return false
        val set = moved.toHashSet()
        repeat(SORT_ATTEMPTS) {
            val group = GroupRepo.get(id) ?: return false
            if (!group.keepsSorted()) return false
            val action = group.sort
            val pinnedJson = group.pinnedJson
            val ids = ProfileManager.memberIds(id)
            val count = ids.size
            val pinnedHead = pinnedHead(ids, pinnedJson)
            // Pinned entries are never treated as movers.
            val indexes = (pinnedHead until count).filter { ids[it] in set }
            if (indexes.isEmpty()) return false
            // Each insertion costs about a binary search; with many moved entries a full re-sort is cheaper.
            val positionBits = 36 - (count - pinnedHead).countLeadingZeroBits()
            if (indexes.size * positionBits >= count - pinnedHead) return resort(id)
            val rule = SortRule(group, action)
            val keys = SortKeys(rule)
            // The moved entries and their neighbours.
            keys.load(indexes.flatMap {
                // The previous neighbour is skipped at pinnedHead, since that entry has no sorted
                // predecessor.
                listOfNotNull(ids[it], if (it > pinnedHead) ids[it - 1] else null, ids.getOrNull(it + 1))
            })
            // Nothing to do while every moved entry is still in order with its neighbours.
            if (indexes.none { index ->
                    (index != pinnedHead && keys.less(ids[index], ids[index - 1])) ||
                            (index + 1 != count && keys.less(ids[index + 1], ids[index]))
                }) return false
            // With many lookups ahead, one query for the whole group is cheaper than one per missing key.
            if (indexes.size * positionBits * ROWS_PER_QUERY >= count - pinnedHead) {
                keys.loadGroup(id)
            }
            val order = ArrayList<Long>(count)
            order.addAll(ids.subList(0, pinnedHead))
            // The entries that did not move keep their relative order. The movers are then
            // inserted into them by binary search.
            for (position in pinnedHead until count) {
                if (ids[position] !in set) order.add(ids[position])
            }
            for (index in indexes) {
                val mover = ids[index]
                val key = keys.get(mover)

                var from = pinnedHead
                var to = order.size
                while (from < to) {
                    val middle = (from + to) ushr 1
                    // Searches only from pinnedHead, so a mover is never placed among the pinned
                    // entries.
                    if (rule.less(key, keys.get(order[middle]))) to = middle else from = middle + 1
                }
                order.add(from, mover)
            }
            when (commit(id, ids, pinnedJson, action, order)) {
                Commit.MOVED -> return true
                Commit.UNCHANGED -> return false
                Commit.STALE -> {}
            }
        }
        return false
    }

    /** Queues the given profiles to be moved to their sorted places in their groups after a change of [input]. */
    fun repositionLater(ids: Collection<Long>, input: SortInput) {
        if (ids.isEmpty()) return
        enqueue {
            pendingProfiles.getOrPut(input) { HashSet() }.addAll(ids)
        }
    }

    /** Queues the given profiles, by group, to be moved to their sorted places after a change of [input]. */
    fun repositionLater(changes: Map<Long, Collection<Long>>, input: SortInput) {
        // Non-positive group ids and empty sets are dropped.
        val groups = changes.filter { (id, ids) -> id > 0 && ids.isNotEmpty() }
        if (groups.isEmpty()) return
        enqueue {
            for ((id, ids) in groups) {
                val pending = pendingSorts.getOrPut(id) { PendingSort() }
                // A group already queued for a full sort needs no per-profile changes.
                if (!pending.full) pending.changed.getOrPut(input) { HashSet() }.addAll(ids)
            }
        }
    }

    /** Applies the queued work and returns the ids of the groups whose order changed. */
    private fun sortBatch(
        full: LinkedHashMap<Long, PendingSort>, input: Map<SortInput, Set<Long>>
    ): List<Long> {
        // Changed profiles are noted on the group each of them belongs to.
        for ((entryInput, ids) in input) {
            // Ids with no returned row add nothing, and each profile is filed under its current
            // group.
            for (entity in withoutData(ids)) {
                val pending = full.getOrPut(entity.groupId) { PendingSort() }
                if (!pending.full) pending.changed.getOrPut(entryInput) { HashSet() }.add(entity.id)
            }
        }
        val moved = ArrayList<Long>()
        for ((id, pending) in full) {
            // A group that no longer exists is skipped.
            val group = GroupRepo.get(id) ?: continue
            val isPage = try {
                if (pending.full) resort(id) else {
                    val reads = HashSet<Long>()
                    for ((changedScope, pending) in pending.changed) {
                        // Only changes to inputs the group's sort reads are kept. An empty set
                        // makes reposition return false.
                        if (group.sortReads(changedScope)) reads.addAll(pending)
                    }
                    reposition(id, reads)
                }
            } catch (e: Exception) {
                Logs.w(e)
                false
            }
            if (isPage) moved.add(id)
        }
        return moved
    }

    /** Registers [operation], and starts the drain unless one is running. */
    private fun enqueue(operation: () -> Unit) {
        val start = synchronized(queueLock) {
            operation()
            if (!workerRunning) {
                workerRunning = true
                true
            } else {
                false
            }
        }
        // The drain is launched outside the lock. The flag keeps at most one worker running.
        if (start) runOnIoDispatcher { drain() }
    }

    private suspend fun drain() {
        while (true) {
            val (full, input) = synchronized(queueLock) {
                // The flag is cleared under the same lock as the emptiness check, so an enqueue
                // after this point starts a new worker and its work is not lost.
                if (pendingSorts.isEmpty() && pendingProfiles.isEmpty()) {
                    workerRunning = false
                    return
                }
                // The queues are copied and cleared under the lock, so work queued while this
                // batch runs is picked up by the next round.
                val copy = LinkedHashMap(pendingSorts) to EnumMap(pendingProfiles)
                pendingSorts.clear()
                pendingProfiles.clear()
                copy
            }
            // A failure is logged and the worker goes on with the queue.
            try {
                for (id in sortBatch(full, input)) {
                    GroupRepo.postReload(id)
                }
            } catch (e: Exception) {
                Logs.w(e)
            }
        }
    }

    /** Queues the group to be reordered on the background worker. */
    fun resortLater(id: Long) {
        if (id <= 0) return
        enqueue {
            pendingSorts.getOrPut(id) { PendingSort() }.full = true
        }
    }

    // Reads the profiles without their data, 500 ids per query.
    private fun withoutData(ids: Collection<Long>) = ids.toList().chunked(500)
        .flatMap { SagerDatabase.proxyDao.getWithoutData(it) }

    /** Whether the order under [method] depends on [input]. */
    fun reads(method: GroupSortMethod, input: SortInput): Boolean = when (method) {
        // These orders read no input, so changes never reposition them.
        GroupSortMethod.RAW, GroupSortMethod.BY_ID -> false
        GroupSortMethod.BY_TEST_RESULT, GroupSortMethod.BY_LATENCY -> {
            input == SortInput.MEMBERSHIP || input == SortInput.TEST_RESULT
        }

        GroupSortMethod.BY_TRAFFIC -> input == SortInput.MEMBERSHIP || input == SortInput.TRAFFIC
        else -> input == SortInput.MEMBERSHIP || input == SortInput.CONFIG
    }
}
