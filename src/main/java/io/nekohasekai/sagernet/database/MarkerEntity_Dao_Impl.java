/*
 * Runs the SQL on the markers table for MarkerEntity.Dao through DBUtil.performBlocking. get reads
 * one row by key on a read-only connection. put writes one row inside a write transaction, through
 * an insert adapter that the constructor builds once.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class MarkerEntity_Dao_Impl implements MarkerEntity.Dao {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<MarkerEntity> __insertAdapterOfMarkerEntity;

    public MarkerEntity_Dao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfMarkerEntity = new EntityInsertAdapter<MarkerEntity>() {
            @Override
            protected String createQuery() {
                // INSERT OR REPLACE makes put overwrite a row with the same key instead of failing
                // on the primary key.
                return "INSERT OR REPLACE INTO `markers` (`key`,`marked_at`) VALUES (?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, MarkerEntity entity) {
                // Placeholders are 1-based: 1 binds key and 2 binds marked_at, matching the column
                // list.
                statement.bindText(1, entity.getKey());
                statement.bindLong(2, entity.getMarkedAt());
            }
        };
    }

    /** No type converters are needed: the columns are text and an integer. */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public MarkerEntity get(final String key) {
        final String _sql = "SELECT * FROM `markers` WHERE `key` = ?";
        return (MarkerEntity) DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                _stmt.bindText(1, key);
                // The indexes are looked up by name before step. The lookup throws if the result
                // lacks the column.
                final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
                final int _columnIndexOfMarkedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "marked_at");
                // With no matching row, get returns null. Because key is the primary key, at most
                // one row can match.
                if (!_stmt.step()) return null;
                return new MarkerEntity(_stmt.getText(_columnIndexOfKey), _stmt.getLong(_columnIndexOfMarkedAt));
            } finally {
                // The statement is closed in finally, so it is released even when a read throws.
                _stmt.close();
            }
        });
    }

    @Override
    public void put(final MarkerEntity marker) {
        DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
            __insertAdapterOfMarkerEntity.insert(_connection, marker);
            return null;
        });
    }
}
