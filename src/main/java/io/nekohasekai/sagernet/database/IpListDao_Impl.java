/*
 * Reads and updates IP lists in ip_lists and their entries in ip_list_entries, running one SQL
 * statement per public call. The instance keeps only the RoomDatabase, and each query lives in a
 * private static OnConnection function. That function prepares its statement, binds arguments by
 * position, maps columns by name into IpListEntity, IpListHeaderRow or IpListEntryEntity, and
 * closes the statement in finally. Entries are grouped by generation: the counts use the list's
 * own entries_generation, while the entry queries take a generation from the caller, which
 * generation(id) can supply. Role 2 marks a detached list: detach sets it, visibleWithCounts hides
 * it and orphanedSnapshots selects from it.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.room.util.SQLiteConnectionUtil;

/**
 * Room-backed access to ip_lists and their entries. Each public method wraps a static query
 * function in a callback and runs it with DBUtil.performBlocking. Reads pass (true, false)
 * and writes pass (false, true); a new method should use the same pairing for its kind of
 * statement.
 */
public final class IpListDao_Impl implements IpListDao {
    /**
     * The only instance state. Every public method hands it to DBUtil.performBlocking, which
     * supplies the SQLiteConnection that the static functions run on.
     */
    private final RoomDatabase __db;

    // Entry points called from the shared lambda classes
    public static Integer lambdaEntryCount(long ipListId, SQLiteConnection it) {
        // These wrappers are public so IpListByIdQuery and the other callback classes can reach
        // the private query functions. Renaming or dropping one breaks their switch branches.
        return entryCountOnConnection(ipListId, it);
    }

    /**
     * Reached from the lambda in bestFirstEntry. Like the other lambda wrappers, it forwards its
     * arguments unchanged to the matching OnConnection function.
     */
    public static IpListEntryEntity lambdaBestFirstEntry(long ipListId, long generation, SQLiteConnection it) {
        return bestFirstEntryOnConnection(ipListId, generation, it);
    }

    public static List lambdaOrphanedSnapshots(SQLiteConnection it) {
        return orphanedSnapshotsOnConnection(it);
    }

    public static Object lambdaDetach(long id, SQLiteConnection it) {
        return detachOnConnection(id, it);
    }

    public static IpListEntity lambdaGet(long id, SQLiteConnection it) {
        return getOnConnection(id, it);
    }

    public static List lambdaAllWithCounts(SQLiteConnection it) {
        return allWithCountsOnConnection(it);
    }

    /**
     * The parameter order follows IpListUpdateHeader.invoke, not the DAO's updateHeader: id comes
     * after lastError here.
     */
    public static Integer lambdaUpdateHeader(String name, long relatedTestId, int role, int sourceKind, String source, boolean autoUpdate, int updateInterval, long lastUpdate, String lastError, long id, SQLiteConnection it) {
        // Arguments pass straight through in the same order. updateHeaderOnConnection binds them
        // in that order to the SET list, with id last for the WHERE clause.
        return updateHeaderOnConnection(name, relatedTestId, role, sourceKind, source, autoUpdate, updateInterval, lastUpdate, lastError, id, it);
    }

    public static Object lambdaSetSortOrder(int sortOrder, long id, SQLiteConnection it) {
        return setSortOrderOnConnection(sortOrder, id, it);
    }

    public static Long lambdaGeneration(long id, SQLiteConnection it) {
        return generationOnConnection(id, it);
    }

    public static IpListEntryEntity lambdaFirstEntry(long ipListId, long generation, SQLiteConnection it) {
        return firstEntryOnConnection(ipListId, generation, it);
    }

    public static List lambdaVisibleWithCounts(SQLiteConnection it) {
        return visibleWithCountsOnConnection(it);
    }

    /**
     * The arguments map in order onto the three placeholders of the UPDATE: last_update,
     * last_error, then id in WHERE.
     */
    public static Integer lambdaSaveUpdateResult(long lastUpdate, String lastError, long id, SQLiteConnection it) {
        return saveUpdateResultOnConnection(lastUpdate, lastError, id, it);
    }

    /**
     * Room supplies the database. No statement is prepared here; each call prepares and closes its
     * own.
     */
    public IpListDao_Impl(RoomDatabase __db2) {
        this.__db = __db2;
    }

    /**
     * Returns an empty list because every column is read with getLong or getText and converted
     * inline, so this DAO needs no TypeConverter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<IpListHeaderRow> allWithCounts() {
        // Includes role 2 rows; visibleWithCounts is the variant that hides them. The unchecked
        // cast holds because allWithCountsOnConnection only adds IpListHeaderRow objects.
        return (List) DBUtil.performBlocking(this.__db, true, false, (_connection) -> lambdaAllWithCounts(_connection));
    }

    @Override
    public IpListEntryEntity bestFirstEntry(final long ipListId, final long generation) {
        // Returns null when the list has no entries in that generation, since the query has LIMIT
        // 1 and the result stays null without a row.
        return (IpListEntryEntity) DBUtil.performBlocking(this.__db, true, false, (_connection) -> lambdaBestFirstEntry(ipListId, generation, _connection));
    }

    @Override
    public void detach(final long id) {
        // IpListByIdQuery case 1 runs detachOnConnection. That returns null, so nothing is passed
        // back.
        DBUtil.performBlocking(this.__db, false, true, new IpListByIdQuery(id, 1));
    }

    @Override
    public List<IpListEntryEntity> entriesAfter(final long ipListId, final long generation, final long afterOrder, final int limit) {
        // Keyset paging: pass the entry_order of the last row already seen. With orders 1 to 5,
        // afterOrder 2 and limit 2, this returns orders 3 and 4; afterOrder 4 then returns 5, and
        // an empty list means the end.
        return (List) DBUtil.performBlocking(this.__db, true, false,
                obj -> entriesAfterOnConnection(ipListId, generation, afterOrder, limit, (SQLiteConnection) obj));
    }

    @Override
    public List<IpListEntryEntity> entriesPage(final long ipListId, final long generation, final int limit, final int offset) {
        // Offset paging by entry_order: with orders 1 to 5, limit 2 and offset 4 skip four rows
        // and return only order 5. Rows added or removed between calls shift which rows later
        // pages contain.
        return (List) DBUtil.performBlocking(this.__db, true, false,
                obj -> entriesPageOnConnection(ipListId, generation, limit, offset, (SQLiteConnection) obj));
    }

    @Override
    public int entryCount(final long ipListId) {
        // intValue cannot meet a null here, because entryCountOnConnection returns an int on every
        // path.
        return ((Integer) DBUtil.performBlocking(this.__db, true, false, new IpListByIdQuery(ipListId, 0))).intValue();
    }

    @Override
    public IpListEntryEntity firstEntry(final long ipListId, final long generation) {
        return (IpListEntryEntity) DBUtil.performBlocking(this.__db, true, false, (_connection) -> lambdaFirstEntry(ipListId, generation, _connection));
    }

    @Override
    public Long generation(final long id) {
        // A boxed Long, so a missing list or a NULL entries_generation comes back as null rather
        // than a number. Check it before passing it to the entry queries.
        return (Long) DBUtil.performBlocking(this.__db, true, false, new IpListByIdQuery(id, 3));
    }

    @Override
    public IpListEntity get(final long id) {
        // IpListByIdQuery case 2 runs getOnConnection. The result is null when no row matches.
        return (IpListEntity) DBUtil.performBlocking(this.__db, true, false, new IpListByIdQuery(id, 2));
    }

    @Override
    public List<Long> orphanedSnapshots() {
        // Each element is a Long id read from column 0 of the query.
        return (List) DBUtil.performBlocking(this.__db, true, false, (_connection) -> lambdaOrphanedSnapshots(_connection));
    }

    @Override
    public int saveUpdateResult(final long id, final long last_update, final String last_error) {
        // IpListSaveUpdateResult takes lastUpdate before classId and id before lastError. Use the
        // four-argument constructor only for classId 0 and 1.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new IpListSaveUpdateResult(last_update, 0, id, last_error))).intValue();
    }

    @Override
    public void setSortOrder(final long id, final int sortOrder) {
        // IpListSetSortOrder takes (sortOrder, classId, id), and classId 0 selects
        // setSortOrderOnConnection.
        DBUtil.performBlocking(this.__db, false, true, new IpListSetSortOrder(sortOrder, 0, id));
    }

    @Override
    public int updateHeader(final long id, final String name, final long relatedTestId, final int role, final int sourceKind, final String source, final boolean autoUpdate, final int updateInterval, final long last_update, final String last_error) {
        // IpListUpdateHeader's constructor starts with relatedTestId, then name, then last_update,
        // unlike this method. Neighbouring arguments share types (long, String), so a swap still
        // compiles.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new IpListUpdateHeader(relatedTestId, name, last_update, role, sourceKind, source, autoUpdate, updateInterval, id, last_error))).intValue();
    }

    @Override
    public List<IpListHeaderRow> visibleWithCounts() {
        return (List) DBUtil.performBlocking(this.__db, true, false, (_connection) -> lambdaVisibleWithCounts(_connection));
    }

    /**
     * Rows come back ordered by sort_order, with ties broken by id, so lists that share a
     * sort_order keep a fixed order. entry_count is a correlated subquery that counts only entries
     * whose generation equals the list's entries_generation; entries of older generations are not
     * counted.
     */
    private static List allWithCountsOnConnection(SQLiteConnection _connection) {
        SQLiteStatement _stmt = _connection.prepare("SELECT *, (SELECT COUNT(*) FROM `ip_list_entries` WHERE `ip_list_id` = `ip_lists`.`id` AND `generation` = `ip_lists`.`entries_generation`) AS `entry_count` FROM `ip_lists` ORDER BY `sort_order`, `id`");
        try {
            // Indices are looked up by name because SELECT * fixes no column order. A column
            // missing from the table throws here, before any row is read.
            int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            int _columnIndexOfRelatedTestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "related_test_id");
            int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
            int _columnIndexOfSourceKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source_kind");
            int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
            int _columnIndexOfAutoUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "auto_update");
            int _columnIndexOfUpdateInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_interval");
            int _columnIndexOfLastUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_update");
            int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_error");
            int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_order");
            int _columnIndexOfEntriesGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entries_generation");
            int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
            int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
            int _columnIndexOfEntryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entry_count");
            ArrayList arrayList = new ArrayList();
            while (_stmt.step()) {
                // COUNT(*) is never NULL, so it is read without an isNull check. The (int) cast
                // keeps the low 32 bits.
                int _tmpEntryCount = (int) _stmt.getLong(_columnIndexOfEntryCount);
                // auto_update is stored as an integer and any nonzero value reads as true,
                // matching the 1 or 0 that updateHeaderOnConnection binds.
                boolean _tmpAutoUpdate = (int) _stmt.getLong(_columnIndexOfAutoUpdate) != 0;
                arrayList.add(new IpListHeaderRow(new IpListEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfRelatedTestId), (int) _stmt.getLong(_columnIndexOfRole), (int) _stmt.getLong(_columnIndexOfSourceKind), _stmt.getText(_columnIndexOfSource), _tmpAutoUpdate, (int) _stmt.getLong(_columnIndexOfUpdateInterval), _stmt.getLong(_columnIndexOfLastUpdate), _stmt.getText(_columnIndexOfLastError), (int) _stmt.getLong(_columnIndexOfSortOrder), _stmt.getLong(_columnIndexOfEntriesGeneration), _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfUpdatedAt)), _tmpEntryCount));
            }
            return arrayList;
        } finally {
            // Closing in finally releases the statement even when a column lookup or row read
            // throws.
            _stmt.close();
        }
    }

    private static IpListEntryEntity bestFirstEntryOnConnection(long ipListId, long generation, SQLiteConnection _connection) {
        // Entries with a measured latency first, then lowest loss, lowest latency and list order
        SQLiteStatement _stmt = _connection.prepare("SELECT * FROM `ip_list_entries` WHERE `ip_list_id` = ? AND `generation` = ? ORDER BY `latency_ms` <= 0, MAX(COALESCE(`loss_pct`, 0), 0), MAX(`latency_ms`, 0), `entry_order` LIMIT 1");
        try {
            // Ordering example: entries A (latency 80, loss null), B (latency 50, loss 10) and C
            // (latency 0, loss 0). latency_ms <= 0 is 0 for A and B and 1 for C, so C sorts last.
            // A's loss counts as 0 and beats B's 10, so A is returned even though B is faster.
            _stmt.bindLong(1, ipListId);
            _stmt.bindLong(2, generation);
            int _columnIndexOfIpListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_list_id");
            int _columnIndexOfGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generation");
            int _columnIndexOfEntryOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entry_order");
            int _columnIndexOfCidr = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cidr");
            int _columnIndexOfPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "port");
            int _columnIndexOfLatencyMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_ms");
            int _columnIndexOfLossPct = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "loss_pct");
            IpListEntryEntity _result = null;
            if (_stmt.step()) {
                // loss_pct is checked with isNull, so an unmeasured loss stays null in the entity
                // instead of becoming 0. latency_ms gets no such check.
                Integer _tmpLossPct = _stmt.isNull(_columnIndexOfLossPct) ? null : Integer.valueOf((int) _stmt.getLong(_columnIndexOfLossPct));
                _result = new IpListEntryEntity(_stmt.getLong(_columnIndexOfIpListId), _stmt.getLong(_columnIndexOfGeneration), _stmt.getLong(_columnIndexOfEntryOrder), _stmt.getText(_columnIndexOfCidr), (int) _stmt.getLong(_columnIndexOfPort), (int) _stmt.getLong(_columnIndexOfLatencyMs), _tmpLossPct);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    private static Object detachOnConnection(long id, SQLiteConnection _connection) {
        // Sets role to 2 and related_test_id to -1 in one statement. A detached list therefore
        // drops out of visibleWithCounts and, unless an ip_scans row has id -1, is reported by
        // orphanedSnapshots. updated_at gets the current Unix time in seconds from SQLite.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `ip_lists` SET `role` = 2, `related_test_id` = -1, `updated_at` = strftime('%s', 'now') WHERE `id` = ?");
        try {
            _stmt.bindLong(1, id);
            // An UPDATE yields no rows, so a single step runs it. An id with no matching row
            // changes nothing and raises no error.
            _stmt.step();
        } finally {
            _stmt.close();
        }
        return null;
    }

    private static List entriesAfterOnConnection(long ipListId, long generation, long afterOrder, int limit, SQLiteConnection _connection) {
        // Returns only entries of the given list and generation whose entry_order is strictly
        // greater than afterOrder, in ascending order, so the row at afterOrder is not returned
        // again.
        SQLiteStatement _stmt = _connection.prepare("SELECT * FROM `ip_list_entries` WHERE `ip_list_id` = ? AND `generation` = ? AND `entry_order` > ? ORDER BY `entry_order` LIMIT ?");
        try {
            _stmt.bindLong(1, ipListId);
            _stmt.bindLong(2, generation);
            _stmt.bindLong(3, afterOrder);
            // limit is bound as a long into LIMIT. In SQLite a negative value there means no
            // limit.
            _stmt.bindLong(4, limit);
            int _columnIndexOfIpListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_list_id");
            int _columnIndexOfGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generation");
            int _columnIndexOfEntryOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entry_order");
            int _columnIndexOfCidr = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cidr");
            int _columnIndexOfPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "port");
            int _columnIndexOfLatencyMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_ms");
            int _columnIndexOfLossPct = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "loss_pct");
            ArrayList arrayList = new ArrayList();
            while (_stmt.step()) {
                long _tmpIpListId = _stmt.getLong(_columnIndexOfIpListId);
                long _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration);
                long _tmpEntryOrder = _stmt.getLong(_columnIndexOfEntryOrder);
                String _tmpCidr = _stmt.getText(_columnIndexOfCidr);
                int _tmpPort = (int) _stmt.getLong(_columnIndexOfPort);
                int _tmpLatencyMs = (int) _stmt.getLong(_columnIndexOfLatencyMs);
                Integer _tmpLossPct;
                // A NULL loss_pct becomes a null Integer; any other value is cast to int.
                if (_stmt.isNull(_columnIndexOfLossPct)) {
                    _tmpLossPct = null;
                } else {
                    _tmpLossPct = Integer.valueOf((int) _stmt.getLong(_columnIndexOfLossPct));
                }
                arrayList.add(new IpListEntryEntity(_tmpIpListId, _tmpGeneration, _tmpEntryOrder, _tmpCidr, _tmpPort, _tmpLatencyMs, _tmpLossPct));
            }
            return arrayList;
        } finally {
            _stmt.close();
        }
    }

    private static List entriesPageOnConnection(long ipListId, long generation, int limit, int offset, SQLiteConnection _connection) {
        // LIMIT and OFFSET apply after ORDER BY entry_order, so pages are consecutive slices of
        // one generation in entry order.
        SQLiteStatement _stmt = _connection.prepare("SELECT * FROM `ip_list_entries` WHERE `ip_list_id` = ? AND `generation` = ? ORDER BY `entry_order` LIMIT ? OFFSET ?");
        try {
            _stmt.bindLong(1, ipListId);
            _stmt.bindLong(2, generation);
            _stmt.bindLong(3, limit);
            _stmt.bindLong(4, offset);
            int _columnIndexOfIpListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_list_id");
            int _columnIndexOfGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generation");
            int _columnIndexOfEntryOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entry_order");
            int _columnIndexOfCidr = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cidr");
            int _columnIndexOfPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "port");
            int _columnIndexOfLatencyMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_ms");
            int _columnIndexOfLossPct = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "loss_pct");
            ArrayList arrayList = new ArrayList();
            while (_stmt.step()) {
                long _tmpIpListId = _stmt.getLong(_columnIndexOfIpListId);
                long _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration);
                long _tmpEntryOrder = _stmt.getLong(_columnIndexOfEntryOrder);
                String _tmpCidr = _stmt.getText(_columnIndexOfCidr);
                int _tmpPort = (int) _stmt.getLong(_columnIndexOfPort);
                int _tmpLatencyMs = (int) _stmt.getLong(_columnIndexOfLatencyMs);
                Integer _tmpLossPct;
                if (_stmt.isNull(_columnIndexOfLossPct)) {
                    _tmpLossPct = null;
                } else {
                    _tmpLossPct = Integer.valueOf((int) _stmt.getLong(_columnIndexOfLossPct));
                }
                arrayList.add(new IpListEntryEntity(_tmpIpListId, _tmpGeneration, _tmpEntryOrder, _tmpCidr, _tmpPort, _tmpLatencyMs, _tmpLossPct));
            }
            return arrayList;
        } finally {
            _stmt.close();
        }
    }

    private static Integer entryCountOnConnection(long ipListId, SQLiteConnection _connection) {
        // The generation is looked up inside the query, so ipListId is bound twice, once per
        // placeholder. If no ip_lists row has that id, the subquery yields NULL, the equality
        // never holds and the count is 0.
        SQLiteStatement _stmt = _connection.prepare("SELECT COUNT(*) FROM `ip_list_entries` WHERE `ip_list_id` = ? AND `generation` = (SELECT `entries_generation` FROM `ip_lists` WHERE `id` = ?)");
        try {
            _stmt.bindLong(1, ipListId);
            _stmt.bindLong(2, ipListId);
            // COUNT(*) produces exactly one row, so step() is true and column 0 holds the count.
            return _stmt.step() ? (int) _stmt.getLong(0) : 0;
        } finally {
            _stmt.close();
        }
    }

    private static IpListEntryEntity firstEntryOnConnection(long ipListId, long generation, SQLiteConnection _connection) {
        // Unlike bestFirstEntry, this ignores latency and loss. It returns the entry with the
        // lowest entry_order in the generation, or null when there is none.
        SQLiteStatement _stmt = _connection.prepare("SELECT * FROM `ip_list_entries` WHERE `ip_list_id` = ? AND `generation` = ? ORDER BY `entry_order` LIMIT 1");
        try {
            _stmt.bindLong(1, ipListId);
            _stmt.bindLong(2, generation);
            int _columnIndexOfIpListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_list_id");
            int _columnIndexOfGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "generation");
            int _columnIndexOfEntryOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entry_order");
            int _columnIndexOfCidr = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cidr");
            int _columnIndexOfPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "port");
            int _columnIndexOfLatencyMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_ms");
            int _columnIndexOfLossPct = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "loss_pct");
            IpListEntryEntity _result = null;
            if (_stmt.step()) {
                Integer _tmpLossPct = _stmt.isNull(_columnIndexOfLossPct) ? null : Integer.valueOf((int) _stmt.getLong(_columnIndexOfLossPct));
                _result = new IpListEntryEntity(_stmt.getLong(_columnIndexOfIpListId), _stmt.getLong(_columnIndexOfGeneration), _stmt.getLong(_columnIndexOfEntryOrder), _stmt.getText(_columnIndexOfCidr), (int) _stmt.getLong(_columnIndexOfPort), (int) _stmt.getLong(_columnIndexOfLatencyMs), _tmpLossPct);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    private static Long generationOnConnection(long id, SQLiteConnection _connection) {
        SQLiteStatement _stmt = _connection.prepare("SELECT `entries_generation` FROM `ip_lists` WHERE `id` = ?");
        try {
            _stmt.bindLong(1, id);
            // Null covers two cases: no row with that id, and a row whose entries_generation is
            // NULL. The isNull check is needed because getLong returns a plain long and cannot
            // express NULL.
            return _stmt.step() && !_stmt.isNull(0) ? Long.valueOf(_stmt.getLong(0)) : null;
        } finally {
            _stmt.close();
        }
    }

    private static IpListEntity getOnConnection(long id, SQLiteConnection _connection) {
        // SELECT * without the count subquery, so no entry_count column is looked up. The column
        // mapping otherwise matches the rows built in allWithCountsOnConnection.
        SQLiteStatement _stmt = _connection.prepare("SELECT * FROM `ip_lists` WHERE `id` = ?");
        try {
            _stmt.bindLong(1, id);
            int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            int _columnIndexOfRelatedTestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "related_test_id");
            int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
            int _columnIndexOfSourceKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source_kind");
            int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
            int _columnIndexOfAutoUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "auto_update");
            int _columnIndexOfUpdateInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_interval");
            int _columnIndexOfLastUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_update");
            int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_error");
            int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_order");
            int _columnIndexOfEntriesGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entries_generation");
            int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
            int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
            IpListEntity _result;
            // Only the first row is read; with no row the result is null.
            if (_stmt.step()) {
                boolean _tmpAutoUpdate = (int) _stmt.getLong(_columnIndexOfAutoUpdate) != 0;
                _result = new IpListEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfRelatedTestId), (int) _stmt.getLong(_columnIndexOfRole), (int) _stmt.getLong(_columnIndexOfSourceKind), _stmt.getText(_columnIndexOfSource), _tmpAutoUpdate, (int) _stmt.getLong(_columnIndexOfUpdateInterval), _stmt.getLong(_columnIndexOfLastUpdate), _stmt.getText(_columnIndexOfLastError), (int) _stmt.getLong(_columnIndexOfSortOrder), _stmt.getLong(_columnIndexOfEntriesGeneration), _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfUpdatedAt));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    private static List orphanedSnapshotsOnConnection(SQLiteConnection _connection) {
        // Returns ids of role 2 lists whose related_test_id matches no id in ip_scans, such as a
        // list that detach set to -1. Lists with any other role are never returned, whatever their
        // related_test_id.
        SQLiteStatement _stmt = _connection.prepare("SELECT `id` FROM `ip_lists` AS l WHERE `role` = 2 AND NOT EXISTS (SELECT 1 FROM `ip_scans` WHERE `id` = l.`related_test_id`)");
        try {
            ArrayList arrayList = new ArrayList();
            while (_stmt.step()) {
                arrayList.add(Long.valueOf(_stmt.getLong(0)));
            }
            return arrayList;
        } finally {
            _stmt.close();
        }
    }

    private static Integer saveUpdateResultOnConnection(long lastUpdate, String lastError, long id, SQLiteConnection _connection) {
        // Touches only last_update, last_error and updated_at; name, source and the other header
        // fields keep their values.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `ip_lists` SET `last_update` = ?, `last_error` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?");
        try {
            _stmt.bindLong(1, lastUpdate);
            _stmt.bindText(2, lastError);
            _stmt.bindLong(3, id);
            _stmt.step();
            // Returns the changed-row count of the UPDATE just run on this connection: 1 when a
            // row with that id exists, 0 when none does.
            return SQLiteConnectionUtil.getTotalChangedRows(_connection);
        } finally {
            _stmt.close();
        }
    }

    private static Object setSortOrderOnConnection(int sortOrder, long id, SQLiteConnection _connection) {
        // Changes only sort_order and, unlike the other updates here, leaves updated_at as it was.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `ip_lists` SET `sort_order` = ? WHERE `id` = ?");
        try {
            _stmt.bindLong(1, sortOrder);
            _stmt.bindLong(2, id);
            _stmt.step();
        } finally {
            _stmt.close();
        }
        return null;
    }

    private static Integer updateHeaderOnConnection(String name, long relatedTestId, int role, int sourceKind, String source, boolean autoUpdate, int updateInterval, long lastUpdate, String lastError, long id, SQLiteConnection _connection) {
        // Rewrites every header field except sort_order, entries_generation and created_at, and
        // stamps updated_at. Placeholders 1 to 10 follow the parameter order, with id last in
        // WHERE.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `ip_lists` SET `name` = ?, `related_test_id` = ?, `role` = ?, `source_kind` = ?, `source` = ?, `auto_update` = ?, `update_interval` = ?, `last_update` = ?, `last_error` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?");
        try {
            _stmt.bindText(1, name);
            _stmt.bindLong(2, relatedTestId);
            _stmt.bindLong(3, role);
            _stmt.bindLong(4, sourceKind);
            _stmt.bindText(5, source);
            // Booleans are stored as 1 or 0, which the row readers turn back into a boolean with
            // != 0.
            _stmt.bindLong(6, autoUpdate ? 1 : 0);
            _stmt.bindLong(7, updateInterval);
            _stmt.bindLong(8, lastUpdate);
            _stmt.bindText(9, lastError);
            _stmt.bindLong(10, id);
            _stmt.step();
            // Returns 1 when a row with that id was updated and 0 otherwise; updateHeader passes
            // this back to its caller.
            return SQLiteConnectionUtil.getTotalChangedRows(_connection);
        } finally {
            _stmt.close();
        }
    }

    private static List visibleWithCountsOnConnection(SQLiteConnection _connection) {
        // Same query as allWithCountsOnConnection with WHERE role != 2 added, so detached lists
        // are left out. Keep the two column mappings in step when the table changes.
        SQLiteStatement _stmt = _connection.prepare("SELECT *, (SELECT COUNT(*) FROM `ip_list_entries` WHERE `ip_list_id` = `ip_lists`.`id` AND `generation` = `ip_lists`.`entries_generation`) AS `entry_count` FROM `ip_lists` WHERE `role` != 2 ORDER BY `sort_order`, `id`");
        try {
            int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            int _columnIndexOfRelatedTestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "related_test_id");
            int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
            int _columnIndexOfSourceKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source_kind");
            int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "source");
            int _columnIndexOfAutoUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "auto_update");
            int _columnIndexOfUpdateInterval = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "update_interval");
            int _columnIndexOfLastUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_update");
            int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_error");
            int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_order");
            int _columnIndexOfEntriesGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entries_generation");
            int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
            int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
            int _columnIndexOfEntryCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "entry_count");
            ArrayList arrayList = new ArrayList();
            while (_stmt.step()) {
                int _tmpEntryCount = (int) _stmt.getLong(_columnIndexOfEntryCount);
                boolean _tmpAutoUpdate = (int) _stmt.getLong(_columnIndexOfAutoUpdate) != 0;
                arrayList.add(new IpListHeaderRow(new IpListEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfRelatedTestId), (int) _stmt.getLong(_columnIndexOfRole), (int) _stmt.getLong(_columnIndexOfSourceKind), _stmt.getText(_columnIndexOfSource), _tmpAutoUpdate, (int) _stmt.getLong(_columnIndexOfUpdateInterval), _stmt.getLong(_columnIndexOfLastUpdate), _stmt.getText(_columnIndexOfLastError), (int) _stmt.getLong(_columnIndexOfSortOrder), _stmt.getLong(_columnIndexOfEntriesGeneration), _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfUpdatedAt)), _tmpEntryCount));
            }
            return arrayList;
        } finally {
            _stmt.close();
        }
    }
}
