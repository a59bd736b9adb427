/*
 * Implements the key-value settings DAO on Room, and each call blocks on DBUtil.performBlocking
 * until it finishes. Writes go through one shared insert adapter that builds an INSERT OR REPLACE
 * statement. Reads and deletes prepare their own statement per call, bind the key as parameter 1,
 * and close the statement in a finally block. The two flags passed to performBlocking mark reads
 * as read-only without a transaction. Writes are marked writable and run inside a transaction.
 * Delete and reset return the connection's changed-row count.
 */
package io.nekohasekai.sagernet.database.preference;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;

import androidx.room.util.SQLiteConnectionUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettingEntry_Dao_Impl implements SettingEntry.Dao {
   private final RoomDatabase __db;
   // Built once in the constructor and reused by both put and putAll.
   private final EntityInsertAdapter<SettingEntry> __insertAdapterOfSettingEntry;

   public SettingEntry_Dao_Impl(@NonNull final RoomDatabase __db) {
      this.__db = __db;
      this.__insertAdapterOfSettingEntry = new EntityInsertAdapter<SettingEntry>() {
         @NonNull
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `settings` (`key`,`value`) VALUES (?,?)";
         }

         @Override
         public void bind(@NonNull final SQLiteStatement statement, @NonNull final SettingEntry entity) {
            // The key binds to the first placeholder and the value to the second, matching the
            // column order in the statement.
            statement.bindText(1, entity.getKey());
            statement.bindText(2, entity.getValue());
         }
      };
   }

   @Override
   public void put(final SettingEntry entry) {
      DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         // If the row clashes on a unique key, OR REPLACE overwrites the stored row instead of
         // raising a conflict.
         __insertAdapterOfSettingEntry.insert(_connection, entry);
         return null;
      });
   }

   @Override
   public void putAll(final List<SettingEntry> entries) {
      DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         // The whole list is written inside the single transaction opened by this call.
         __insertAdapterOfSettingEntry.insert(_connection, entries);
         return null;
      });
   }

   @Override
   public String get(final String key) {
      final String _sql = "SELECT `value` FROM `settings` WHERE `key` = ?";
      return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);
         try {
            int _argIndex = 1;
            _stmt.bindText(_argIndex, key);
            final String _result;
            // A missing key and a stored NULL value both yield null, so callers cannot tell them
            // apart.
            if (_stmt.step()) {
               if (_stmt.isNull(0)) {
                  _result = null;
               } else {
                  _result = _stmt.getText(0);
               }
            } else {
               _result = null;
            }
            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public int delete(final String key) {
      final String _sql = "DELETE FROM `settings` WHERE `key` = ?";
      return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);
         try {
            int _argIndex = 1;
            _stmt.bindText(_argIndex, key);
            _stmt.step();
            // Read after step, this gives the rows just deleted: 1 for a matching key and 0 when
            // the key is absent.
            return SQLiteConnectionUtil.getTotalChangedRows(_connection);
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public List<SettingEntry> all() {
      // Rows come back sorted by key, and an empty table gives an empty list, not null.
      final String _sql = "SELECT * FROM `settings` ORDER BY `key`";
      return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);
         try {
            final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
            final int _columnIndexOfValue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "value");
            final List<SettingEntry> _result = new ArrayList<SettingEntry>();
            while (_stmt.step()) {
               final SettingEntry _item;
               final String _tmpKey;
               _tmpKey = _stmt.getText(_columnIndexOfKey);
               final String _tmpValue;
               _tmpValue = _stmt.getText(_columnIndexOfValue);
               _item = new SettingEntry(_tmpKey,_tmpValue);
               _result.add(_item);
            }
            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public int reset() {
      final String _sql = "DELETE FROM `settings`";
      return DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);
         try {
            _stmt.step();
            // Returns how many rows were removed; for example, a table of 12 settings gives 12,
            // and an empty one gives 0.
            return SQLiteConnectionUtil.getTotalChangedRows(_connection);
         } finally {
            _stmt.close();
         }
      });
   }

   @NonNull
   public static List<Class<?>> getRequiredConverters() {
      // Both columns are bound and read as plain text, so no type converters are needed.
      return Collections.emptyList();
   }
}
