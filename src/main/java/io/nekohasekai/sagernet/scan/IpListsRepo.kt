package io.nekohasekai.sagernet.scan

import androidx.room.InvalidationTracker
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import io.nekohasekai.sagernet.database.IpListDao
import io.nekohasekai.sagernet.database.IpListEntity
import io.nekohasekai.sagernet.database.IpListEntryEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import java.util.concurrent.Callable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Stored IP lists and their entries. Entries are versioned by generation: large writes are staged
 * into a new generation in bounded chunks, each its own transaction, and the list's live generation
 * is switched when the last chunk lands, so readers only ever see a complete dataset. Writers on the
 * same list are serialized through [claim], and multi-chunk work re-checks the live generation on
 * every step. Public entry points log and swallow their exceptions.
 */
object IpListsRepo {

    /**
     * Built without message, cause, suppression or stack trace, so throwing it only to unwind a
     * transaction is cheap.
     */
    class Rollback : RuntimeException(null, null, false, false)

    /** Tables observed by [addObserver]. */
    val TABLES = arrayOf("ip_lists", "ip_list_entries", "ip_scans")

    fun addObserver(onChange: (Set<String>) -> Unit): InvalidationTracker.Observer {
        val observer = object : InvalidationTracker.Observer(TABLES) {
            override fun onInvalidated(tables: Set<String>) = onChange(tables)
        }
        /**
         * Stays registered until removeObserver is called with the returned observer.
         */
        db.invalidationTracker.addObserver(observer)
        return observer
    }

    fun removeObserver(observer: InvalidationTracker.Observer) {
        db.invalidationTracker.removeObserver(observer)
    }

    private val dao: IpListDao get() = SagerDatabase.ipListDao

    private val db: SagerDatabase get() = SagerDatabase.instance

    /** The writable database underneath [db]. */
    private val raw: SupportSQLiteDatabase get() = db.openHelper.writableDatabase

    /** Catch and log at an entry point; worker functions stay throwing so transactions propagate. */
    private inline fun <T> guard(name: String, fallback: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        Logs.e("IpListsRepo.$name", e)
        fallback
    }

    /** Run [block] in one transaction. A null result rolls the transaction back and yields null. */
    private fun <T> tx(block: SupportSQLiteDatabase.() -> T?): T? {
        val database = db
        return try {
            // A null result throws Rollback so runInTransaction rolls back; the catch turns it
            // back into null. A block therefore can't commit and return null.
            database.runInTransaction(Callable { database.openHelper.writableDatabase.block() ?: throw Rollback() })
        } catch (rollback: Rollback) {
            null
        }
    }

    /** Rows per chunk; each chunk runs in its own transaction. */
    private const val CHUNK_ROWS = 20_000

    /** Per-thread write pacing: before the next chunk, wait half as long as the previous one held
     *  the writer, clamped to 1–50 ms. */
    private class Pace {
        var lastEnd = 0L
        var lastHeld = 0L
    }

    private val pace = object : ThreadLocal<Pace>() {
        override fun initialValue() = Pace()
    }

    private fun <T> chunk(block: SupportSQLiteDatabase.() -> T?): T? {
        val timing = pace.get()
        // Pause in ns is half the previous chunk's hold time, clamped: held 30 ms gives 15 ms,
        // held 200 ms gives 50 ms, held 0.5 ms gives 1 ms.
        val sleep = (timing.lastHeld / 2).coerceIn(1_000_000L, 50_000_000L) // ns
        val idle = System.nanoTime() - timing.lastEnd
        // Only the rest of the pause is slept: with a 15 ms pause and 4 ms already idle, the
        // thread sleeps 11 ms; an idle time at or past the pause sleeps nothing.
        if (idle in 0 until sleep) {
            val target = sleep - idle
            // Splits ns into the millis and nanos that Thread.sleep takes: 11_500_000 ns becomes
            // 11 ms plus 500_000 ns.
            Thread.sleep(target / 1_000_000, (target % 1_000_000).toInt())
        }
        val start = System.nanoTime()
        return try {
            tx(block)
        } finally {
            // Recorded in finally, so a chunk that rolled back or threw still paces the next one
            // on this thread.
            timing.lastEnd = System.nanoTime()
            timing.lastHeld = timing.lastEnd - start
        }
    }

    /**
     * Bind positions follow INSERT_ENTRY's column list.
     */
    private fun bindEntry(
        statement: SupportSQLiteStatement,
        listId: Long,
        generation: Long,
        order: Long,
        entry: IpListEntry,
    ) {
        statement.bindLong(1, listId)
        statement.bindLong(2, generation)
        statement.bindLong(3, order)
        statement.bindString(4, entry.cidr)
        statement.bindLong(5, entry.port.toLong())
        statement.bindLong(6, entry.latencyMs.toLong())
        // A negative loss is stored as NULL (unknown).
        if (entry.lossPct < 0) statement.bindNull(7) else statement.bindLong(7, entry.lossPct.toLong())
    }

    /** Insert [entries] in [from, to) with one prepared statement, using the index as entry order.
     *  Duplicates are ignored. */
    private fun SupportSQLiteDatabase.insertEntries(
        listId: Long,
        generation: Long,
        entries: List<IpListEntry>,
        from: Int,
        to: Int,
    ): Int {
        if (from >= to) return 0
        var changed = 0
        compileStatement(INSERT_ENTRY).use { statement ->
            for (i in from until to) {
                // The index is the entry order, so chunks of one list get contiguous orders.
                bindEntry(statement, listId, generation, i.toLong(), entries[i])
                // INSERT OR IGNORE reports 0 for a skipped row, so changed counts only inserted
                // rows.
                changed += statement.executeUpdateDelete()
            }
        }
        return changed
    }

    /** Insert one header row; the new list is placed after the highest current sort order. */
    private fun SupportSQLiteDatabase.insertHeader(list: IpList): Long =
        compileStatement(INSERT_HEADER).use { statement ->
            statement.bindString(1, list.name)
            statement.bindLong(2, list.relatedTestId)
            statement.bindLong(3, list.role.code.toLong())
            statement.bindLong(4, list.sourceKind.code.toLong())
            statement.bindString(5, list.source)
            statement.bindLong(6, if (list.autoUpdate) 1L else 0L)
            statement.bindLong(7, list.updateInterval.toLong())
            statement.bindLong(8, list.lastUpdate)
            statement.bindString(9, list.lastError)
            statement.executeInsert()
        }

    private class Staged(val generation: Long, val written: Int)

    private const val INSERT_HEADER =
        "INSERT INTO `ip_lists` (`name`, `related_test_id`, `role`, `source_kind`, `source`, " +
                "`auto_update`, `update_interval`, `last_update`, `last_error`, `sort_order`) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                "(SELECT COALESCE(MAX(`sort_order`), 0) + 1 FROM `ip_lists`))"

    private const val INSERT_ENTRY =
        "INSERT OR IGNORE INTO `ip_list_entries` " +
                "(`ip_list_id`, `generation`, `entry_order`, `cidr`, `port`, `latency_ms`, `loss_pct`) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)"

    /** Serialize writers on list [id] until [block] returns; claims on different lists don't
     *  block each other. */
    private fun <T> claim(id: Long, block: () -> T): T {
        // Not reentrant: claiming an id this thread already holds waits forever, so claims for one
        // id must never nest.
        claimLock.withLock {
            // Loops because a wakeup may be for another id, or another waiter may claim this id
            // first; interrupts don't end the wait.
            while (id in claimed) claimReleased.awaitUninterruptibly()
            claimed += id
        }
        return try {
            block()
        } finally {
            claimLock.withLock {
                claimed -= id
                // signalAll, since waiters on different ids share one condition.
                claimReleased.signalAll()
            }
        }
    }

    private val claimLock = ReentrantLock()
    private val claimReleased = claimLock.newCondition()
    private val claimed = HashSet<Long>()

    /** Copy the live entries of [source] into a new list named [name], chunk by chunk in entry
     *  order; the copy becomes visible (generation 1) with the last chunk. Returns the new list's
     *  id, or null when the source is gone or changed during the copy. */
    private fun copyRows(source: Long, name: String): Long? {
        var sourceGeneration = -1L
        // The copy's rows go to generation 1 while its header stays at its initial generation, so
        // readers see an empty list until the last chunk switches it.
        val target = tx {
            sourceGeneration = liveGeneration(source)
            if (sourceGeneration < 0) return@tx null
            val header = insertHeader(IpList(name = name))
            if (header > 0) header else null
        } ?: return null
        return claim(target) {
            var after = -1L
            var done = false
            while (!done) {
                try {
                    val next = chunk {
                        // Stop when the copy was touched or the source moved to another generation.
                        if (liveGeneration(target) != 0L || liveGeneration(source) != sourceGeneration) {
                            return@chunk null
                        }
                        // Order of the CHUNK_ROWS-th row after after, or null when fewer remain
                        // and this chunk takes the rest. For orders 0..49999: 19999, then 39999,
                        // then null for 40000..49999.
                        val last = longOrNull(
                            "SELECT `entry_order` FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                                    "`generation` = ? AND `entry_order` > ? ORDER BY `entry_order` " +
                                    "LIMIT 1 OFFSET ?", source, sourceGeneration, after, CHUNK_ROWS - 1,
                        )
                        execSQL(
                            "INSERT INTO `ip_list_entries` (`ip_list_id`, `generation`, `entry_order`, " +
                                    "`cidr`, `port`, `latency_ms`, `loss_pct`) " +
                                    "SELECT ?, 1, `entry_order`, `cidr`, `port`, `latency_ms`, `loss_pct` " +
                                    "FROM `ip_list_entries` WHERE `ip_list_id` = ? AND `generation` = ? AND " +
                                    "`entry_order` > ? AND `entry_order` <= ?",
                            arrayOf<Any>(target, source, sourceGeneration, after, last ?: Long.MAX_VALUE),
                        )
                        // Goes live in the same transaction as the final rows.
                        if (last == null) setGeneration(target, 1L)
                        // Wrapped in an array because a null result means rollback; -1 marks the
                        // last chunk.
                        longArrayOf(last ?: -1L)
                    }
                    if (next == null) {
                        // Default generation -1 purges every row of the copy and deletes its
                        // header.
                        discard(target)
                        return@claim null
                    }
                    done = next[0] < 0
                    if (!done) after = next[0]
                } catch (e: Exception) {
                    // A failing cleanup is swallowed so the original exception propagates.
                    try {
                        discard(target)
                    } catch (ignored: Throwable) {
                    }
                    throw e
                }
            }
            target
        }
    }

    // ---- Entry access ----

    private fun SupportSQLiteDatabase.longOrNull(sql: String, vararg args: Any?): Long? =
        query(sql, args).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }

    /** Live generation of [id]: -1 when the list is already gone. Multi-chunk writers re-check
     *  this on each step. */
    private fun SupportSQLiteDatabase.liveGeneration(id: Long): Long =
        longOrNull("SELECT `entries_generation` FROM `ip_lists` WHERE `id` = ?", id) ?: -1L

    /** Highest generation present in [id]'s rows, so a new generation never collides with one. */
    private fun SupportSQLiteDatabase.highestGeneration(id: Long): Long =
        longOrNull("SELECT `generation` FROM `ip_list_entries` WHERE `ip_list_id` = ? ORDER BY " +
                "`generation` DESC LIMIT 1", id) ?: -1L

    /**
     * updated_at is in Unix seconds.
     */
    private fun SupportSQLiteDatabase.setGeneration(id: Long, generation: Long) {
        execSQL(
            "UPDATE `ip_lists` SET `entries_generation` = ?, `updated_at` = strftime('%s', 'now') " +
                    "WHERE `id` = ?",
            arrayOf<Any>(generation, id),
        )
    }

    /** Delete [generation]'s rows of [id] one chunk per transaction. Returns false when the
     *  generation became the live one meanwhile, true once all its rows are gone. */
    private fun purgeGeneration(id: Long, generation: Long): Boolean {
        while (true) {
            val result = chunk {
                // Never purge the live generation.
                if (liveGeneration(id) == generation) return@chunk null
                // Order of the CHUNK_ROWS-th row, or null when fewer remain and the final delete
                // takes them all.
                val last = longOrNull(
                    "SELECT `entry_order` FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                            "`generation` = ? ORDER BY `entry_order` LIMIT 1 OFFSET ?",
                    id, generation, CHUNK_ROWS - 1,
                )
                if (last != null) execSQL(
                    "DELETE FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                            "`generation` = ? AND `entry_order` <= ?",
                    arrayOf<Any>(id, generation, last),
                ) else execSQL(
                    "DELETE FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                            "`generation` = ?",
                    arrayOf<Any>(id, generation),
                )
                // True when rows may remain, so another chunk follows.
                last != null
            } ?: return false
            if (!result) return true
        }
    }

    /** Purge every generation of [id] below [current], and above it too when [purgeAbove].
     *  Returns false if a purge was stopped because its generation became live. */
    private fun purgeOther(id: Long, current: Long, purgeAbove: Boolean): Boolean {
        // Runs outside any transaction and finds one leftover generation at a time until none is
        // left.
        while (true) {
            val debris = raw.longOrNull(
                "SELECT `generation` FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                        "`generation` < ? LIMIT 1",
                id, current,
            ) ?: (if (purgeAbove) raw.longOrNull(
                "SELECT `generation` FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                        "`generation` > ? LIMIT 1",
                id, current,
            ) else null) ?: return true
            // False only when the generation found became live since the query.
            if (!purgeGeneration(id, debris)) return false
        }
    }

    /** Result of one read; a null [Read] means the read saw the generation change. */
    private class Read<T>(val value: T)

    /** Read once without a transaction; if that read was inconsistent, read again inside one. */
    private fun <T> readConsistent(block: () -> Read<T>?): Read<T>? =
        block() ?: tx { block() }

    /** Page through [generation]'s rows of [id] starting at [offset]; a negative [limit] reads
     *  everything. Null when the list's live generation changed while reading. */
    private fun readGeneration(
        id: Long,
        generation: Long,
        offset: Int,
        limit: Int,
    ): MutableList<IpListEntry>? {
        val rows = ArrayList<IpListEntry>(
            if (limit > 0) minOf(limit, CHUNK_ROWS) else 16,
        )
        // A negative limit reads everything; a limit of 0 skips the loop and returns no rows.
        var remaining = if (limit < 0) Long.MAX_VALUE else limit.toLong()
        var afterOrder = -1L
        while (remaining > 0) {
            val page = minOf(remaining, CHUNK_ROWS.toLong()).toInt()
            val chunk = dao.run {
                // Only the first page applies offset; later pages continue after the last entry
                // order seen.
                if (afterOrder < 0) entriesPage(id, generation, page, maxOf(offset, 0))
                else entriesAfter(id, generation, afterOrder, page)
            }
            // Checked after each page; a list that is gone also fails this test.
            if (dao.generation(id) != generation) return null
            for (row in chunk) rows += toModel(row)
            if (chunk.isNotEmpty()) afterOrder = chunk.last().entryOrder
            // A short page is the last one.
            if (chunk.size < page) break
            remaining -= chunk.size
        }
        return rows
    }

    private fun <T> slice(list: List<T>, offset: Int, limit: Int): List<T> {
        val start = maxOf(offset, 0)
        // A negative offset counts as 0; limit 0 gives an empty list and a negative limit the
        // whole tail.
        if (start < list.size && limit != 0) {
            // Long math keeps start + limit from overflowing: start 5 with limit Int.MAX_VALUE
            // ends at list.size.
            val end = if (limit < 0) list.size else minOf(list.size.toLong(), start.toLong() + limit).toInt()
            return ArrayList(list.subList(start, end))
        }
        return emptyList()
    }

    @JvmOverloads
    fun getEntries(id: Long, offset: Int = 0, limit: Int = -1): List<IpListEntry> = guard(
        "getEntries", emptyList(),
    ) {
        readConsistent<List<IpListEntry>> {
            // A missing list is a result, not an inconsistent read, so it isn't retried.
            val header = dao.get(id) ?: return@readConsistent Read(emptyList())
            val generation = header.entriesGeneration
            val scan = header.role == IpList.Role.ScanResult.code
            // Scan results are read whole and sorted best-first before slicing; user lists are
            // paged in entry order.
            val rows = readGeneration(
                id, generation, if (scan) 0 else offset, if (scan) -1 else limit,
            ) ?: return@readConsistent null
            if (!scan) return@readConsistent Read(rows)
            rows.sortWith(BEST_FIRST)
            Read(slice(rows, offset, limit))
        }?.value ?: emptyList()
    }

    fun getBestEntry(id: Long): IpListEntry? = guard("getBestEntry", null) {
        readConsistent<IpListEntry?> {
            val header = dao.get(id) ?: return@readConsistent Read(null)
            val generation = header.entriesGeneration
            // Scan results give their best entry, other lists their first one.
            val row = if (header.role == IpList.Role.ScanResult.code)
                dao.bestFirstEntry(id, generation) else dao.firstEntry(id, generation)
            // A null row alone may mean an empty list; only a changed generation forces the retry.
            if (row == null && dao.generation(id) != generation) return@readConsistent null
            Read(row?.let { toModel(it) })
        }?.value
    }

    /** Working entries first, then by loss, then by latency. */
    private val BEST_FIRST = compareBy<IpListEntry>(
        { it.latencyMs <= 0 }, { it.lossPct.coerceAtLeast(0) }, { it.latencyMs.coerceAtLeast(0) },
    )

// ---- Header CRUD ----

    fun getIpListHeader(id: Long): IpList? = guard("getIpListHeader", null) {
        dao.get(id)?.let { toModel(it) }
    }

    fun getIpList(id: Long): IpList? = guard("getIpList", null) {
        readConsistent<IpList?> {
            val header = dao.get(id) ?: return@readConsistent Read(null)
            val entries = readGeneration(id, header.entriesGeneration, 0, -1) ?: return@readConsistent null
            val list = toModel(header)
            if (list.role == IpList.Role.ScanResult) entries.sortWith(BEST_FIRST)
            list.entries = entries
            list.entryCount = entries.size
            list.entriesLoaded = true
            Read(list)
        }?.value
    }

    @JvmOverloads
    fun getAllIpLists(includeScans: Boolean = false): List<IpList> = guard(
        "getAllIpLists", emptyList(),
    ) {
        val rows = if (includeScans) dao.allWithCounts() else dao.visibleWithCounts()
        rows.map { toModel(it.list, it.entryCount) }
    }

    /**
     * Insert [list] as a new list and set its id. Lists up to [CHUNK_ROWS] entries are written in
     * the header's transaction; larger ones are staged in chunks afterwards, and the header is
     * discarded if staging fails.
     */
    fun addIpList(list: IpList): Boolean {
        if (list.id >= 0) return false
        // Deduplicated before counting, so the small/large choice and entry orders use the cleaned
        // list.
        val entries = unique(list.entries)
        val total = entries.size
        return guard("addIpList", false) {
            val large = total > CHUNK_ROWS
            var done = 0
            val id = tx {
                val id = insertHeader(list)
                if (id <= 0) null else {
                    // Small list: entries go into the same transaction as the header.
                    if (!large) done = insertEntries(id, 0, entries, 0, entries.size)
                    id
                }
            } ?: return@guard false
            if (large) {
                val staged = try {
                    // Expects the header's initial generation 0; the header is already committed,
                    // so it exists without entries until staging ends.
                    claim(id) { stage(id, 0, entries) }
                } catch (e: Exception) {
                    try {
                        discard(id)
                    } catch (ignored: Throwable) {
                    }
                    throw e
                }
                // Staging stopped because another writer changed the list; the whole list is
                // removed.
                if (staged == null) {
                    discard(id)
                    return@guard false
                }
                done = staged.written
            }
            list.id = id
            // Replaced only when unique dropped something.
            if (entries.size != list.entries.size) list.entries = entries
            list.entryCount = done
            list.entriesLoaded = true
            true
        }
    }

    /** Copy list [id] into a new user list named [name]. */
    fun copyAsUserList(id: Long, name: String): IpList? {
        if (id < 0) return null
        return guard("copyAsUserList", null) {
            val header = dao.get(id)
            if (header != null && header.role == IpList.Role.ScanResult.code) {
                // Scan results are copied best-first through the regular add path.
                val list = IpList(name = name, entries = getEntries(id))
                if (addIpList(list)) list else null
            } else {
                // The source is claimed for the whole copy; copyRows claims the new list
                // separately.
                claim(id) { copyRows(id, name) }?.let { getIpList(it) }
            }
        }
    }

    /** Delete list [id]: switch it to an empty generation, purge its rows, then drop the header.
     *  With [snapshotScans], only a detached scan snapshot is deleted. */
    @JvmOverloads
    fun deleteIpList(id: Long, snapshotScans: Boolean = false) {
        if (id < 0) return
        guard("deleteIpList", Unit) {
            claim(id) {
                // bump returns the new empty generation, so readers see an empty list before its
                // rows are purged; discard then drops the header only if nothing switched it
                // since.
                val old = bump(id, snapshotScans)
                if (old >= 0) discard(id, old)
            }
        }
    }

    fun detachIpList(id: Long) {
        if (id < 0) return
        guard("detachIpList", Unit) { dao.detach(id) }
    }

    /** Update an existing list's header fields. Entries are not touched. */
    fun saveHeader(list: IpList): Boolean {
        if (list.id < 0) return false
        val updated = guard("saveHeader", 0) {
            dao.updateHeader(
                list.id,
                list.name,
                list.relatedTestId,
                list.role.code,
                list.sourceKind.code,
                list.source,
                list.autoUpdate,
                list.updateInterval,
                list.lastUpdate,
                list.lastError,
            )
        }
        return updated > 0
    }

    /** Store the outcome of a list's last update without touching its entries. */
    fun saveUpdateResult(id: Long, updatedAt: Long, error: String): Boolean {
        if (id < 0) return false
        return guard("saveUpdateResult", 0) { dao.saveUpdateResult(id, updatedAt, error) } > 0
    }

    fun updateIpListsOrder(ids: List<Long>) {
        if (ids.isEmpty()) return
        guard("updateIpListsOrder", Unit) {
            db.runInTransaction(Runnable {
                // Sort orders start at 1, as INSERT_HEADER does on an empty table; one
                // transaction, so the whole reorder commits or none of it.
                ids.forEachIndexed { index, id -> dao.setSortOrder(id, index + 1) }
            })
        }
    }

    // ---- Entry rows ----

    /** Write [entries] into a fresh generation of [id], chunk by chunk, and make it live with the
     *  last chunk. Stops (and purges what it wrote) when the live generation is no longer
     *  [expected]; returns null then. */
    private fun stage(id: Long, expected: Long, entries: List<IpListEntry>): Staged? {
        var generation = -1L
        var from = 0
        var written = 0
        while (true) {
            val to = try {
                // With no entries, the first chunk inserts nothing and still switches the list to
                // a fresh empty generation.
                val to = minOf(from + CHUNK_ROWS, entries.size)
                val result = chunk {
                    if (liveGeneration(id) != expected) return@chunk null
                    // The first chunk takes a generation above both the live one and any leftover
                    // rows, so staged rows never mix with debris: expected 3 with leftovers at 5
                    // gives 6. Later chunks reuse it.
                    val target = if (generation < 0) 1 + maxOf(expected, highestGeneration(id)) else generation
                    val inserted = insertEntries(id, target, entries, from, to)
                    // The last chunk makes the staged generation live.
                    if (to == entries.size) setGeneration(id, target)
                    longArrayOf(target, inserted.toLong())
                }
                if (result == null) {
                    // Earlier chunks already committed rows under generation; they are purged
                    // before giving up.
                    if (generation >= 0) purgeGeneration(id, generation)
                    return null
                }
                generation = result[0]
                written += result[1].toInt()
                from = to
                to
            } catch (e: Exception) {
                if (generation >= 0) {
                    try {
                        purgeGeneration(id, generation)
                    } catch (ignored: Throwable) {
                    }
                }
                throw e
            }
            // to equals entries.size only after the chunk that set the generation live.
            if (to >= entries.size) return Staged(generation, written)
        }
    }

    /**
     * Replace the entries of [id] with [entries]: they are staged into a fresh generation, made
     * live at once, and the older generations are purged afterwards. Serialized against other
     * writers on the same list via [claim].
     */
    fun replaceEntries(id: Long, entries: List<IpListEntry>): Boolean {
        if (id < 0) return false
        val rows = unique(entries)
        return guard("replaceEntries", false) {
            claim(id) {
                val before = dao.generation(id) ?: return@claim false
                val staged = stage(id, before, rows) ?: return@claim false
                // A purge stopped early leaves rows below the live generation; purgeLeftovers
                // removes those.
                purgeOther(id, staged.generation, purgeAbove = false)
                true
            }
        }
    }

    /** Append new entries to the live generation of [id] and refresh latency and loss of entries
     *  already present. Works chunk by chunk and stops if the live generation changes. Returns the
     *  number of entries added. */
    fun upsertEntries(id: Long, entries: List<IpListEntry>): Int =
        if (id < 0 || entries.isEmpty()) 0 else guard("upsertEntries", 0) {
            var expected = -1L
            var from = 0
            var total = 0
            while (from < entries.size) {
                val to = minOf(from + CHUNK_ROWS, entries.size)
                // A null chunk (list gone or generation changed) ends the loop and returns the
                // count from earlier chunks.
                val added = chunk {
                    val live = liveGeneration(id)
                    // The first chunk fixes the generation; later chunks stop if it moved.
                    if (live < 0 || (expected >= 0 && live != expected)) return@chunk null
                    expected = live
                    // New rows continue after the highest entry order present, or start at 0.
                    var order = (longOrNull(
                        "SELECT `entry_order` FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                                "`generation` = ? ORDER BY `entry_order` DESC LIMIT 1",
                        id, live,
                    ) ?: -1L) + 1
                    compileStatement(INSERT_ENTRY).use { insert ->
                        compileStatement(
                            "UPDATE `ip_list_entries` SET `latency_ms` = ?, `loss_pct` = ? WHERE " +
                                    "`ip_list_id` = ? AND `generation` = ? AND `cidr` = ? AND `port` = ?"
                        ).use { update ->
                            var changed = 0
                            for (index in from until to) {
                                val entry = entries[index]
                                // Input isn't deduplicated here, so an empty CIDR is skipped
                                // directly.
                                if (entry.cidr.isEmpty()) continue
                                bindEntry(insert, id, live, order, entry)
                                // An ignored insert means the row already exists; it gets the new
                                // measurements through the update below.
                                if (insert.executeUpdateDelete() > 0) {
                                    // Order advances only on a real insert, so appended orders
                                    // stay contiguous.
                                    order++
                                    changed++
                                } else {
                                    // Already present: refresh its measurements instead.
                                    update.bindLong(1, entry.latencyMs.toLong())
                                    if (entry.lossPct < 0) update.bindNull(2)
                                    else update.bindLong(2, entry.lossPct.toLong())
                                    update.bindLong(3, id)
                                    update.bindLong(4, live)
                                    update.bindString(5, entry.cidr)
                                    update.bindLong(6, entry.port.toLong())
                                    update.executeUpdateDelete()
                                }
                            }
                            changed
                        }
                    }
                } ?: return@guard total
                total += added
                from = to
            }
            total
        }

    fun removeEntries(id: Long, entries: List<IpListEntry>): Int =
        if (id < 0 || entries.isEmpty()) 0 else guard("removeEntries", 0) {
            // Chunked; each chunk re-reads the live generation and stops once it has changed.
            var expected = -1L
            var from = 0
            var total = 0
            while (from < entries.size) {
                val to = minOf(from + CHUNK_ROWS, entries.size)
                val removed = chunk {
                    val generation = liveGeneration(id)
                    // Same stop rule as upsertEntries: a gone list or a changed generation ends
                    // the loop.
                    if (generation < 0 || (expected >= 0 && generation != expected)) return@chunk null
                    expected = generation
                    val sql = "DELETE FROM `ip_list_entries` WHERE `ip_list_id` = ? AND " +
                            "`generation` = ? AND `cidr` = ? AND `port` = ?"
                    compileStatement(sql).use { statement ->
                        var changed = 0
                        for (index in from until to) {
                            val entry = entries[index]
                            statement.bindLong(1, id)
                            statement.bindLong(2, generation)
                            statement.bindString(3, entry.cidr)
                            statement.bindLong(4, entry.port.toLong())
                            changed += statement.executeUpdateDelete()
                        }
                        changed
                    }
                } ?: return@guard total
                total += removed
                from = to
            }
            total
        }

    /** Empty list [id]: switch it to a fresh generation and purge the older ones. */
    fun clearEntries(id: Long) {
        if (id < 0) return
        guard("clearEntries", Unit) {
            claim(id) {
                val old = bump(id, false)
                // Nothing above the fresh generation can exist, so only lower ones are purged.
                if (old >= 0) purgeOther(id, old, purgeAbove = false)
            }
        }
    }

    /** Switch [id] to a fresh, empty generation and return it, or -1 when the list is gone or,
     *  with [snapshotScans], is not a detached scan snapshot. */
    private fun bump(id: Long, snapshotScans: Boolean): Long {
        val fresh = tx {
            // A detached scan snapshot has role ScanSnapshot and related_test_id -1; anything else
            // is left alone.
            if (snapshotScans && longOrNull(
                    "SELECT 1 FROM `ip_lists` WHERE `id` = ? AND `role` = ? AND " +
                            "`related_test_id` = -1",
                    id, IpList.Role.ScanSnapshot.code,
                ) == null
            ) return@tx null
            val old = liveGeneration(id)
            if (old < 0) return@tx null
            // Above every generation present, so the new one starts empty.
            val next = maxOf(old, highestGeneration(id)) + 1
            setGeneration(id, next)
            next
        } ?: return -1
        return fresh
    }

    /** Purge the rows of [id] other than [generation] (all of them when [generation] is
     *  negative), then delete the header if it is still at [generation]. */
    private fun discard(id: Long, generation: Long = -1) {
        // A negative generation also purges above it, so every row goes.
        val purged = purgeOther(id, generation, generation < 0)
        tx {
            if (generation < 0) execSQL("DELETE FROM `ip_lists` WHERE `id` = ?", arrayOf(id))
            else if (purged)
                execSQL(
                    "DELETE FROM `ip_lists` WHERE `id` = ? AND `entries_generation` = ?",
                    arrayOf(id, generation),
                )
            // Non-null so the transaction commits.
            true
        }
    }

    /** Purge entry rows left below each list's live generation. */
    fun purgeLeftovers() {
        guard("purgeLeftovers", Unit) {
            // Collected first, so the cursor is closed before purges open their own transactions.
            val stale = ArrayList<LongArray>()
            raw.query(
                "SELECT `id`, `entries_generation` FROM `ip_lists` AS l WHERE EXISTS (SELECT 1 FROM " +
                        "`ip_list_entries` WHERE `ip_list_id` = l.`id` AND `generation` < l.`entries_generation`)"
            ).use { cursor ->
                while (cursor.moveToNext()) stale += longArrayOf(cursor.getLong(0), cursor.getLong(1))
            }
            for (row in stale) purgeOther(row[0], row[1], purgeAbove = false)
        }
    }

    /** Ids of orphaned scan snapshots. */
    fun orphanedIpLists(): List<Long> = guard("orphanedIpLists", emptyList()) { dao.orphanedSnapshots() }

    fun entryCount(id: Long): Int = guard("entryCount", 0) { dao.entryCount(id) }

    private fun toModel(entity: IpListEntity, entryCount: Int = 0): IpList = IpList(
        entity.id,
        entity.name,
        entity.relatedTestId,
        IpList.Role.of(entity.role),
        IpList.SourceKind.of(entity.sourceKind),
        entity.source,
        entity.autoUpdate,
        entity.updateInterval,
        entity.lastUpdate,
        entity.lastError,
        entryCount = entryCount,
    )

    /** A NULL loss reads as -1 (unknown). */
    private fun toModel(entity: IpListEntryEntity) = IpListEntry(
        entity.cidr,
        entity.port,
        entity.latencyMs,
        entity.lossPct ?: -1,
    )

    /** Drop entries with an empty CIDR and repeated CIDR/port pairs, keeping the first. */
    private fun unique(entries: List<IpListEntry>): List<IpListEntry> {
        // Key is CIDR and port joined by a space.
        val seen = HashSet<String>(entries.size * 2)
        val out = ArrayList<IpListEntry>(entries.size)
        entries.forEach { if (it.cidr.isNotEmpty() && seen.add("${it.cidr} ${it.port}")) out += it }
        return out
    }

}
