/*
 * Reads and writes rows of the ip_scans table through the RoomDatabase held in __db, as the
 * IpScanDao implementation. Every method prepares one SQL statement on a connection supplied by
 * DBUtil.performBlocking, binds its arguments by 1-based position, steps it, and closes it in a
 * finally block. The two reads run on a read-only connection without a transaction and map each
 * column, by name, into the positional IpScanEntity constructor. The writes run inside a
 * transaction, and most of them stamp updated_at from SQLite's own clock. Apart from __db the
 * methods share no state and impose no call order of their own.
 */
package io.nekohasekai.sagernet.database;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.room.util.SQLiteConnectionUtil;

public final class IpScanDao_Impl implements IpScanDao {
  /**
   * The only state the methods share; each one reaches the database solely inside a
   * performBlocking block and does not keep the connection afterwards.
   */
  private final RoomDatabase __db;

  public IpScanDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  /**
   * Returns every row, ordered by sort_order with id breaking ties, so two scans both at
   * sort_order 0 with ids 7 and 3 come back as 3 then 7. An empty table gives an empty list, not
   * null.
   */
  @Override
  public List<IpScanEntity> all() {
    // The true/false flags ask for a read-only connection with no transaction; performBlocking
    // blocks the calling thread until the lambda returns its list.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM `ip_scans` ORDER BY `sort_order`, `id`";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Each index is resolved by column name once, before any row is stepped, and is then
        // reused for every row; a column absent from the result makes this throw instead of
        // reading from a wrong position.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_order");
        final int _columnIndexOfBaseListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "base_list_id");
        final int _columnIndexOfResultListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_list_id");
        final int _columnIndexOfConfigJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "config_json");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mode");
        final int _columnIndexOfSnapshotListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "snapshot_list_id");
        final int _columnIndexOfSeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "seed");
        final int _columnIndexOfCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cursor");
        final int _columnIndexOfTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total");
        final int _columnIndexOfSpecHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "spec_hash");
        final int _columnIndexOfRescanSnapshotListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rescan_snapshot_list_id");
        final int _columnIndexOfRescanCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rescan_cursor");
        final int _columnIndexOfRescanTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rescan_total");
        final int _columnIndexOfFound = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "found");
        final int _columnIndexOfRemoved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "removed");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_error");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "started_at");
        final int _columnIndexOfFinishedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finished_at");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final List<IpScanEntity> _result = new ArrayList<IpScanEntity>();
        // step() moves to the next row and returns false once the rows run out, which ends the
        // loop; with no rows the loop body never runs.
        while (_stmt.step()) {
          final IpScanEntity _item;
          final long _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpName = _stmt.getText(_columnIndexOfName);
          // The cast to int keeps only the low 32 bits, so a stored 4294967297 would read back as
          // 1; sort_order, status, mode, found and removed are narrowed the same way.
          final int _tmpKind = (int) (_stmt.getLong(_columnIndexOfKind));
          final int _tmpSortOrder = (int) (_stmt.getLong(_columnIndexOfSortOrder));
          final long _tmpBaseListId = _stmt.getLong(_columnIndexOfBaseListId);
          final long _tmpResultListId = _stmt.getLong(_columnIndexOfResultListId);
          final String _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson);
          final int _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpMode = (int) (_stmt.getLong(_columnIndexOfMode));
          final long _tmpSnapshotListId = _stmt.getLong(_columnIndexOfSnapshotListId);
          final long _tmpSeed = _stmt.getLong(_columnIndexOfSeed);
          final long _tmpCursor = _stmt.getLong(_columnIndexOfCursor);
          final long _tmpTotal = _stmt.getLong(_columnIndexOfTotal);
          final String _tmpSpecHash = _stmt.getText(_columnIndexOfSpecHash);
          final long _tmpRescanSnapshotListId = _stmt.getLong(_columnIndexOfRescanSnapshotListId);
          final long _tmpRescanCursor = _stmt.getLong(_columnIndexOfRescanCursor);
          final long _tmpRescanTotal = _stmt.getLong(_columnIndexOfRescanTotal);
          final int _tmpFound = (int) (_stmt.getLong(_columnIndexOfFound));
          final int _tmpRemoved = (int) (_stmt.getLong(_columnIndexOfRemoved));
          final String _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          final long _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt);
          final long _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt);
          final long _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          // Arguments follow the constructor's positional order, and many neighbours share a type,
          // so swapping two longs here would still compile but put values in the wrong fields.
          _item = new IpScanEntity(_tmpId, _tmpName, _tmpKind, _tmpSortOrder, _tmpBaseListId,
              _tmpResultListId, _tmpConfigJson, _tmpStatus, _tmpMode, _tmpSnapshotListId, _tmpSeed,
              _tmpCursor, _tmpTotal, _tmpSpecHash, _tmpRescanSnapshotListId, _tmpRescanCursor,
              _tmpRescanTotal, _tmpFound, _tmpRemoved, _tmpLastError, _tmpStartedAt, _tmpFinishedAt,
              _tmpCreatedAt, _tmpUpdatedAt);
          _result.add(_item);
        }
        // The list holds rows in the ORDER BY sequence from the query.
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws
        // partway through.
        _stmt.close();
      }
    });
  }

  /**
   * Looks up a single row by id and returns null when no row has that id.
   */
  @Override
  public IpScanEntity get(final long id) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM `ip_scans` WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // SQLite parameters count from 1, so index 1 is the only ? in the WHERE clause.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_order");
        final int _columnIndexOfBaseListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "base_list_id");
        final int _columnIndexOfResultListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_list_id");
        final int _columnIndexOfConfigJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "config_json");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mode");
        final int _columnIndexOfSnapshotListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "snapshot_list_id");
        final int _columnIndexOfSeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "seed");
        final int _columnIndexOfCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cursor");
        final int _columnIndexOfTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total");
        final int _columnIndexOfSpecHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "spec_hash");
        final int _columnIndexOfRescanSnapshotListId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rescan_snapshot_list_id");
        final int _columnIndexOfRescanCursor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rescan_cursor");
        final int _columnIndexOfRescanTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rescan_total");
        final int _columnIndexOfFound = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "found");
        final int _columnIndexOfRemoved = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "removed");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_error");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "started_at");
        final int _columnIndexOfFinishedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finished_at");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_at");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updated_at");
        final IpScanEntity _result;
        // Only the first matching row is read; any further match would be ignored.
        if (_stmt.step()) {
          final long _tmpId = _stmt.getLong(_columnIndexOfId);
          final String _tmpName = _stmt.getText(_columnIndexOfName);
          final int _tmpKind = (int) (_stmt.getLong(_columnIndexOfKind));
          final int _tmpSortOrder = (int) (_stmt.getLong(_columnIndexOfSortOrder));
          final long _tmpBaseListId = _stmt.getLong(_columnIndexOfBaseListId);
          final long _tmpResultListId = _stmt.getLong(_columnIndexOfResultListId);
          final String _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson);
          final int _tmpStatus = (int) (_stmt.getLong(_columnIndexOfStatus));
          final int _tmpMode = (int) (_stmt.getLong(_columnIndexOfMode));
          final long _tmpSnapshotListId = _stmt.getLong(_columnIndexOfSnapshotListId);
          final long _tmpSeed = _stmt.getLong(_columnIndexOfSeed);
          final long _tmpCursor = _stmt.getLong(_columnIndexOfCursor);
          final long _tmpTotal = _stmt.getLong(_columnIndexOfTotal);
          final String _tmpSpecHash = _stmt.getText(_columnIndexOfSpecHash);
          final long _tmpRescanSnapshotListId = _stmt.getLong(_columnIndexOfRescanSnapshotListId);
          final long _tmpRescanCursor = _stmt.getLong(_columnIndexOfRescanCursor);
          final long _tmpRescanTotal = _stmt.getLong(_columnIndexOfRescanTotal);
          final int _tmpFound = (int) (_stmt.getLong(_columnIndexOfFound));
          final int _tmpRemoved = (int) (_stmt.getLong(_columnIndexOfRemoved));
          final String _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          final long _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt);
          final long _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt);
          final long _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final long _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result = new IpScanEntity(_tmpId, _tmpName, _tmpKind, _tmpSortOrder, _tmpBaseListId,
              _tmpResultListId, _tmpConfigJson, _tmpStatus, _tmpMode, _tmpSnapshotListId, _tmpSeed,
              _tmpCursor, _tmpTotal, _tmpSpecHash, _tmpRescanSnapshotListId, _tmpRescanCursor,
              _tmpRescanTotal, _tmpFound, _tmpRemoved, _tmpLastError, _tmpStartedAt, _tmpFinishedAt,
              _tmpCreatedAt, _tmpUpdatedAt);
        } else {
          // A missing id is reported as null rather than an exception, so callers must check
          // before using the result.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Removes the row with this id; an id with no row deletes nothing and raises no error.
   */
  @Override
  public void delete(final long id) {
    // The false/true flags request a writable connection inside a transaction, so the statement
    // commits or rolls back as a whole.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM `ip_scans` WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // One step executes the DELETE; returning null only fills the lambda's result for this
        // void method.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Sets status and last_error together and refreshes updated_at, leaving every progress column as
   * it was.
   */
  @Override
  public void saveStatus(final long id, final int status, final String lastError) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // strftime('%s', 'now') is evaluated by SQLite when the statement runs, giving seconds since
      // the Unix epoch, so the timestamp comes from the database clock rather than from the
      // caller.
      final String _sql = "UPDATE `ip_scans` SET `status` = ?, `last_error` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 2;
        _stmt.bindText(_argIndex, lastError);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Writes mode, cursor, total, found and removed for one row; the rescan_cursor and rescan_total
   * columns are not touched, so a rescan's progress survives this call.
   */
  @Override
  public void saveInitialProgress(final long id, final int mode, final long cursor, final long total,
      final int found, final int removed) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE `ip_scans` SET `mode` = ?, `cursor` = ?, `total` = ?, `found` = ?, `removed` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, mode);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, cursor);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, total);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, found);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, removed);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Mirrors saveInitialProgress but writes rescan_cursor and rescan_total instead of cursor and
   * total. Both methods overwrite the same found, removed and mode columns, so whichever runs last
   * decides their values.
   */
  @Override
  public void saveRescanProgress(final long id, final int mode, final long rescanCursor,
      final long rescanTotal, final int found, final int removed) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE `ip_scans` SET `mode` = ?, `rescan_cursor` = ?, `rescan_total` = ?, `found` = ?, `removed` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, mode);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rescanCursor);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, rescanTotal);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, found);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, removed);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Changes the name and refreshes updated_at, returning the number of rows changed: 0 when no row
   * has this id, which lets a caller detect a missing scan.
   */
  @Override
  public int rename(final long id, @NonNull final String name) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE `ip_scans` SET `name` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindText(_argIndex, name);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        // The count reflects the UPDATE just stepped on this same connection, so it is read before
        // the statement closes and before any other write could run on it.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Unlike the other single-row updates, this leaves updated_at unchanged, so reordering scans
   * does not alter the timestamp the other writes maintain. A missing id changes nothing.
   */
  @Override
  public void setSortOrder(final long id, final int sortOrder) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE `ip_scans` SET `sort_order` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sortOrder);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Points the row at another result list id and refreshes updated_at, returning how many rows
   * changed, 0 when the id is absent.
   */
  @Override
  public int setResultList(final long id, final long resultListId) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE `ip_scans` SET `result_list_id` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, resultListId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Overwrites every column except id, sort_order and created_at in one statement and returns the
   * number of rows changed. Unlike saveStatus, lastError here must not be null.
   */
  @Override
  public int update(final long id, @NonNull final String name, final int kind,
      final long baseListId, final long resultListId, @NonNull final String configJson,
      final int status, final int mode, final long snapshotListId, final long seed,
      final long cursor, final long total, @NonNull final String specHash,
      final long rescanSnapshotListId, final long rescanCursor, final long rescanTotal,
      final int found, final int removed, @NonNull final String lastError, final long startedAt,
      final long finishedAt) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The SET list must stay in step with the bind positions below: position n binds the n-th ?
      // in this string.
      final String _sql = "UPDATE `ip_scans` SET `name` = ?, `kind` = ?, `base_list_id` = ?, `result_list_id` = ?, `config_json` = ?, `status` = ?, `mode` = ?, `snapshot_list_id` = ?, `seed` = ?, `cursor` = ?, `total` = ?, `spec_hash` = ?, `rescan_snapshot_list_id` = ?, `rescan_cursor` = ?, `rescan_total` = ?, `found` = ?, `removed` = ?, `last_error` = ?, `started_at` = ?, `finished_at` = ?, `updated_at` = strftime('%s', 'now') WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Positions 1 to 20 follow the SET clause and 21 is the WHERE id; started_at and
        // finished_at come from the caller, while updated_at is computed by SQLite, as in the
        // other writes.
        int _argIndex = 1;
        _stmt.bindText(_argIndex, name);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, kind);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, baseListId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, resultListId);
        _argIndex = 5;
        _stmt.bindText(_argIndex, configJson);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, status);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, mode);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, snapshotListId);
        _argIndex = 9;
        _stmt.bindLong(_argIndex, seed);
        _argIndex = 10;
        _stmt.bindLong(_argIndex, cursor);
        _argIndex = 11;
        _stmt.bindLong(_argIndex, total);
        _argIndex = 12;
        _stmt.bindText(_argIndex, specHash);
        _argIndex = 13;
        _stmt.bindLong(_argIndex, rescanSnapshotListId);
        _argIndex = 14;
        _stmt.bindLong(_argIndex, rescanCursor);
        _argIndex = 15;
        _stmt.bindLong(_argIndex, rescanTotal);
        _argIndex = 16;
        _stmt.bindLong(_argIndex, found);
        _argIndex = 17;
        _stmt.bindLong(_argIndex, removed);
        _argIndex = 18;
        _stmt.bindText(_argIndex, lastError);
        _argIndex = 19;
        _stmt.bindLong(_argIndex, startedAt);
        _argIndex = 20;
        _stmt.bindLong(_argIndex, finishedAt);
        _argIndex = 21;
        _stmt.bindLong(_argIndex, id);
        // All 21 values are written together within the transaction, so a failure leaves the row
        // exactly as it was before the call.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Moves every row whose status is 1 to status 2 in a single statement across all scans. Rows in
   * any other status are left alone, updated_at is not refreshed, and calling it a second time
   * finds no status 1 rows to change.
   */
  @Override
  public void normalizeInterrupted() {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE `ip_scans` SET `status` = 2 WHERE `status` = 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Empty because every column maps to a long, int or String that the statement reads and binds
   * directly, so no type converter is required.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
