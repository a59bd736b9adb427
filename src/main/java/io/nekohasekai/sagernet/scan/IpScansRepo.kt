package io.nekohasekai.sagernet.scan

import androidx.sqlite.db.SupportSQLiteStatement
import io.nekohasekai.sagernet.database.IpScanDao
import io.nekohasekai.sagernet.database.IpScanEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.outbound.json.JsonInput

/**
 * Read/write access to the `ip_scans` table. Failures are logged and mapped to a default value
 * by [guard].
 */
object IpScansRepo {
    /**
     * Only Exception is caught, so Errors still propagate.
     */
    private inline fun <T> guard(name: String, default: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        Logs.e("IpScansRepo.$name", e); default
    }

    /**
     * The DAO is read from SagerDatabase on every access instead of being cached.
     */
    private val dao: IpScanDao get() = SagerDatabase.ipScanDao

    /** A fresh discovery entry with [kind]'s default config. */
    @JvmStatic
    fun newIpScan(kind: IpScan.Kind): IpScan = IpScan(kind = kind, config = IpScan.defaultConfig(kind))

    /** Default/current result-list name derived from scan display name. */
    @JvmStatic
    fun resultListName(name: String): String = name.trim()

    // The new row's sort_order is placed after the current maximum.
    private const val INSERT = "INSERT INTO `ip_scans` (`name`, `kind`, `base_list_id`, `result_list_id`, `config_json`, `status`, `mode`, `snapshot_list_id`, `seed`, `cursor`, `total`, `spec_hash`, `rescan_snapshot_list_id`, `rescan_cursor`, `rescan_total`, `found`, `removed`, `last_error`, `started_at`, `finished_at`, `sort_order`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COALESCE(MAX(`sort_order`), 0) + 1 FROM `ip_scans`))"

    /**
     * Indexes 1 to 20 follow the INSERT column order. The 21st value, `sort_order`, comes from the
     * subquery, so it is not bound here.
     */
    private val SupportSQLiteStatement.bindScan: (IpScan) -> Unit
        get() = { scan ->
            bindString(1, scan.name)
            bindLong(2, scan.kind.code.toLong())
            bindLong(3, scan.baseListId)
            bindLong(4, scan.resultListId)
            bindString(5, scan.config.toJson().toCompact())
            bindLong(6, scan.status.code.toLong())
            bindLong(7, scan.mode.code.toLong())
            bindLong(8, scan.snapshotListId)
            bindLong(9, scan.seed)
            bindLong(10, scan.cursor)
            bindLong(11, scan.total)
            bindString(12, scan.specHash)
            bindLong(13, scan.rescanSnapshotListId)
            bindLong(14, scan.rescanCursor)
            bindLong(15, scan.rescanTotal)
            bindLong(16, scan.found.toLong())
            bindLong(17, scan.removed.toLong())
            bindString(18, scan.lastError)
            bindLong(19, scan.startedAt)
            bindLong(20, scan.finishedAt)
        }

    /**
     * Insert [scan] if it has no id yet; on success its [IpScan.id] is set. Returns false when the
     * scan already has an id or the insert fails.
     */
    fun addIpScan(scan: IpScan): Boolean = guard("addIpScan", false) {
        // A negative id marks a scan that has not been stored yet. A non-negative id is never
        // inserted again.
        if (scan.id >= 0) return@guard false
        // The insert runs inside a transaction on the writable database.
        val newId = SagerDatabase.instance.runInTransaction<Long> {
            SagerDatabase.instance.openHelper.writableDatabase.compileStatement(INSERT)
                .use { stmt -> stmt.bindScan(scan); stmt.executeInsert() }
        }
        // executeInsert returns -1 when no row is inserted, so the id is only set on a real
        // insert.
        if (newId > 0) {
            scan.id = newId
            true
        } else false
    }

    fun saveScan(scan: IpScan): Boolean = guard("saveScan", false) {
        // Unsaved scans are not updated. The result is true only when a row actually changed.
        if (scan.id < 0) return@guard false
        dao.update(
            scan.id, scan.name, scan.kind.code, scan.baseListId, scan.resultListId,
            scan.config.toJson().toCompact(), scan.status.code, scan.mode.code,
            scan.snapshotListId, scan.seed, scan.cursor, scan.total, scan.specHash,
            scan.rescanSnapshotListId, scan.rescanCursor, scan.rescanTotal,
            scan.found, scan.removed, scan.lastError, scan.startedAt, scan.finishedAt,
        ) > 0
    }

    fun deleteIpScan(id: Long): Unit = guard("deleteIpScan", Unit) { dao.delete(id) }

    /**
     * Delete all scans of the given kinds without deleting the user's IP collections. Their result
     * lists are turned into User lists; their snapshot lists lose the scan reference.
     */
    fun deleteRetiredScans(retiredKindCodes: List<Int>): Boolean = guard("deleteRetiredScans", false) {
        if (retiredKindCodes.isEmpty()) return@guard true
        // Kind codes are Ints, so they go into the SQL text as literals instead of bound
        // parameters. An empty list returns true above, because there is nothing to delete.
        val kinds = retiredKindCodes.joinToString(", ", prefix = "(", postfix = ")")
        val retired = "(SELECT `id` FROM `ip_scans` WHERE `kind` IN $kinds)"
        // The two UPDATEs must run before the DELETE, because their subqueries read the `ip_scans`
        // rows that the DELETE removes. The transaction makes all three changes apply together or
        // not at all.
        SagerDatabase.instance.runInTransaction<Boolean> {
            val db = SagerDatabase.instance.openHelper.writableDatabase
            db.execSQL(
                "UPDATE `ip_lists` SET `role` = ?, `related_test_id` = -1, " +
                    "`updated_at` = strftime('%s', 'now') " +
                    "WHERE `role` = ? AND `related_test_id` IN $retired",
                arrayOf(IpList.Role.User.code, IpList.Role.ScanResult.code),
            )
            // Snapshot lists keep their ScanSnapshot role and only lose the back-pointer. They are
            // matched by their own `related_test_id` or by the ids stored on a retired scan.
            db.execSQL(
                "UPDATE `ip_lists` SET `related_test_id` = -1, " +
                    "`updated_at` = strftime('%s', 'now') " +
                    "WHERE `role` = ? AND (`related_test_id` IN $retired " +
                    "OR `id` IN (SELECT `snapshot_list_id` FROM `ip_scans` " +
                    "WHERE `kind` IN $kinds) " +
                    "OR `id` IN (SELECT `rescan_snapshot_list_id` FROM `ip_scans` " +
                    "WHERE `kind` IN $kinds))",
                arrayOf(IpList.Role.ScanSnapshot.code),
            )
            db.execSQL("DELETE FROM `ip_scans` WHERE `kind` IN $kinds")
            true
        }
    }

    /** Decode one `ip_scans` entity into the model; only resolver scans are supported. */
    private fun IpScanEntity.toModel(): IpScan? {
        val kindCode = kind
        // Rows of any other kind become null and are dropped by the callers.
        if (kindCode != IpScan.Kind.Resolver.code) {
            return null
        }
        val kind = IpScan.Kind.Resolver
        // Defaults are applied first and the stored JSON overrides them. Unparseable JSON leaves
        // the defaults unchanged.
        val config = IpScan.defaultConfig(kind)
        JsonInput.parseObjectOrNull(configJson)?.let { config.fromJson(it) }
        return IpScan(
            id = id,
            name = name,
            kind = kind,
            baseListId = baseListId,
            resultListId = resultListId,
            config = config,
            status = IpScan.Status.of(status),
            mode = IpScan.Mode.of(mode),
            snapshotListId = snapshotListId,
            seed = seed,
            cursor = cursor,
            total = total,
            specHash = specHash,
            rescanSnapshotListId = rescanSnapshotListId,
            rescanCursor = rescanCursor,
            rescanTotal = rescanTotal,
            found = found,
            removed = removed,
            lastError = lastError,
            startedAt = startedAt,
            finishedAt = finishedAt,
        )
    }

    fun getIpScan(id: Long): IpScan? = guard("getIpScan", null) { dao.get(id)?.toModel() }

    /** Every scan of a supported kind. */
    fun getAllIpScans(): List<IpScan> = guard("getAllIpScans", emptyList()) {
        dao.all().mapNotNull { it.toModel() }
    }

    /** The newest resolver scan already targeting this profile, if any. */
    fun newestResolverScan(profileId: Long): IpScan? = getAllIpScans().filter {
        // The highest id counts as the newest.
        it.kind == IpScan.Kind.Resolver && it.config.resolverProfileId == profileId
    }.maxByOrNull { it.id }

    /** Normalizes scans left in a transient state by an interrupted run. */
    fun normalizeInterrupted(): Unit = guard("normalizeInterrupted", Unit) { dao.normalizeInterrupted() }

    /** Ids of saved scans whose resolver profile no longer exists. */
    fun profilelessScans(): List<Long> = guard("profilelessScans", emptyList()) {
        val scans = getAllIpScans()
        if (scans.isEmpty()) return@guard emptyList()
        // Negative profile ids are never looked up, so a scan without a profile is always reported
        // as profileless.
        val referenced = scans.map { it.config.resolverProfileId }.filter { it >= 0 }.distinct()
        val existing = HashSet<Long>().also { set ->
            referenced.chunked(900).forEach { chunk -> set += SagerDatabase.proxyDao.existingIds(chunk) }
        }
        scans.filter { it.config.resolverProfileId !in existing }.map { it.id }
    }

    fun renameScan(id: Long, newName: String) {
        val name = newName.trim()
        // Blank names are ignored.
        if (name.isEmpty()) return
        val scan = getIpScan(id) ?: return
        // The scan row is written only when the name differs. The result list is still brought in
        // step below.
        if (scan.name != name) guard("renameScan", Unit) { dao.rename(id, name) }
        // Keep the name of the result list owned by this scan in step with the scan's name.
        val owned = scan.resultListId.takeIf { it >= 0 }?.let(IpListsRepo::getIpListHeader)
        // Only a ScanResult list whose back-pointer is this scan gets renamed.
        if (owned != null && owned.role == IpList.Role.ScanResult && owned.relatedTestId == id) {
            val expectedName = resultListName(name)
            if (owned.name != expectedName) {
                owned.name = expectedName
                IpListsRepo.saveHeader(owned)
            }
        }
    }

    /** True when the scan's snapshot list carries a non-zero `last_update` replace marker. */
    fun replacePending(scan: IpScan): Boolean {
        if (scan.snapshotListId < 0) return false
        val list = IpListsRepo.getIpListHeader(scan.snapshotListId) ?: return false
        return list.lastUpdate > 0
    }

    /** Stores the display order of the given scan ids, starting at 1. */
    fun updateIpScansOrder(ids: List<Long>) {
        if (ids.isEmpty()) return
        guard("updateIpScansOrder", Unit) {
            // One transaction, so a partial order is never stored. Positions start at 1, like the
            // MAX + 1 used on insert.
            SagerDatabase.instance.runInTransaction(Runnable {
                ids.forEachIndexed { index, id -> dao.setSortOrder(id, index + 1) }
            })
        }
    }

    /** Persists a scan's status and last error in one row update. */
    @JvmOverloads
    fun saveStatus(id: Long, status: IpScan.Status, lastError: String = ""): Unit = guard("saveStatus", Unit) {
        // Negative ids are ignored.
        if (id >= 0) dao.saveStatus(id, status.code, lastError)
    }

    /** Persists cursor, totals, and live counters without changing a scan's current lifecycle state. */
    fun saveProgress(
        id: Long,
        mode: IpScan.Mode,
        cursor: Long,
        total: Long,
        found: Int,
        removed: Int,
    ): Unit = guard("saveProgress", Unit) {
        if (id < 0) return@guard
        // Rescan progress goes to the rescan columns; every other mode writes the initial columns.
        if (mode == IpScan.Mode.RescanResult) {
            dao.saveRescanProgress(id, mode.code, cursor, total, found, removed)
        } else {
            dao.saveInitialProgress(id, mode.code, cursor, total, found, removed)
        }
    }

    /** Clears the replace marker on the scan's snapshot list. */
    fun clearReplacePending(scan: IpScan) {
        val header = scan.snapshotListId.takeIf { it >= 0 }?.let(IpListsRepo::getIpListHeader)
            ?: return
        // Saving happens only when the marker is set, which avoids a needless write.
        if (header.lastUpdate != 0L) {
            header.lastUpdate = 0L
            IpListsRepo.saveHeader(header)
        }
    }

    /**
     * Deletes orphaned IP lists together with their nodes, then deletes scans whose resolver
     * profile is gone while keeping their result lists.
     */
    fun sweepOrphans() {
        IpListsRepo.orphanedIpLists().forEach {
            IpListsRepo.detachIpList(it)
            IpListsRepo.deleteIpList(it, snapshotScans = true)
        }
        val orphanScanIds = profilelessScans()
        // Result lists are kept and become User lists.
        orphanScanIds.forEach { deleteScan(it, deleteResults = false) }
    }

    /**
     * Delete scan [id] together with its snapshot lists. Its result lists are deleted when
     * [deleteResults] is set, otherwise they are turned into User lists.
     */
    fun deleteScan(id: Long, deleteResults: Boolean) {
        if (id < 0) return
        // The scan may be missing. Lists that still point at this id are then found through
        // `relatedTestId` alone.
        val scan = getIpScan(id)
        // Snapshot lists are always removed; result lists are only removed when [deleteResults],
        // otherwise they lose the scan back-pointer (User role, related id -1).
        val snapshotIds = setOfNotNull(
            scan?.snapshotListId?.takeIf { it >= 0 },
            scan?.rescanSnapshotListId?.takeIf { it >= 0 },
        )
        val retiredSnapshotIds = ArrayList<Long>()
        IpListsRepo.getAllIpLists(true).forEach { list ->
            if (list.role == IpList.Role.ScanSnapshot && (list.relatedTestId == id || list.id in snapshotIds)) {
                retiredSnapshotIds += list.id
                return@forEach
            }
            if (list.role != IpList.Role.ScanResult || list.relatedTestId != id) return@forEach
            if (deleteResults) {
                retiredSnapshotIds += list.id
            } else {
                list.role = IpList.Role.User
                list.relatedTestId = -1
                IpListsRepo.saveHeader(list)
            }
        }
        // Lists are detached before the scan row is deleted and are removed only after it.
        retiredSnapshotIds.forEach(IpListsRepo::detachIpList)
        deleteIpScan(id)
        retiredSnapshotIds.forEach { listId -> IpListsRepo.deleteIpList(listId, snapshotScans = true) }
    }

    /**
     * Returns the id of the scan's result list, creating it when needed and storing a changed id on
     * the scan row. Returns `-1` when the scan is missing or the list can't be created.
     */
    fun ensureResultList(scanId: Long): Long {
        val scan = getIpScan(scanId) ?: return -1
        val existing = scan.resultListId
        // This may create a new list when the stored one is missing or is not owned by this scan.
        val newId = ensureScanResultList(scan)
        // Persist the id whenever it differs from the stored one.
        if (newId >= 0 && newId != existing) {
            // A failed write is logged and the new id is still returned.
            guard("ensureResultList", Unit) { dao.setResultList(scanId, newId) }
        }
        return newId
    }

    /**
     * Find or create the scan's result list. The stored list is reused only if it is a ScanResult
     * list owned by this scan; returns `-1` when creation fails.
     */
    fun ensureScanResultList(scan: IpScan): Long {
        val referenced = scan.resultListId.takeIf { it >= 0 }?.let(IpListsRepo::getIpListHeader)
        // A list whose role changed or that points at another scan is not reused, so a fresh one
        // is created.
        if (referenced != null && referenced.role == IpList.Role.ScanResult && referenced.relatedTestId == scan.id) {
            return referenced.id
        }

        val list = IpList(
            name = resultListName(scan.name), relatedTestId = scan.id, role = IpList.Role.ScanResult,
        )
        return if (IpListsRepo.addIpList(list)) {
            // Only the in-memory scan is updated here. ensureResultList stores the id on the row.
            scan.resultListId = list.id
            list.id
        } else {
            -1
        }
    }
}
