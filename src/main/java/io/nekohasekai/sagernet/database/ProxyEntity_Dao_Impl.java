/*
 * Stores and loads proxy profiles in the SQLite `profiles` table, turning each row into a
 * ProxyEntity or into lighter results such as ProfileName, ProfilePosition, bare ids, counts or
 * flags. Each public method picks or builds its SQL and passes a lambda to Room's
 * DBUtil.performBlocking. The lambda either works inline or calls a private ...Tx helper that
 * prepares, binds, steps and closes one statement on the connection it is given. Whole-entity
 * inserts and updates go through the two adapters built in the constructor, which bind all
 * seventeen columns by position; the narrower updates touch only their own columns. A list of ids
 * becomes one "IN (?, ?, ...)" clause whose placeholder count is fixed from the list size before
 * the connection is used. Ordering inside a group lives in user_order, which nextOrder, isDense,
 * closeGap, setGroup and setUserOrder read or rewrite.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;

import androidx.room.util.SQLiteConnectionUtil;

/**
 * Data access for the `profiles` table. Every public method runs its SQL inside
 * DBUtil.performBlocking. Reads pass (true, false) and writes pass (false, true); keep that
 * pairing when adding a method. Four text columns (type, outbound_json, service_checks,
 * endpoint_json) are always read with getText and no null check. Any statement that writes them
 * must store text, such as '' or '{}', and never NULL.
 */
public final class ProxyEntity_Dao_Impl implements ProxyEntity.Dao {
   /**
    * The Room database that lends a connection to each call. Beyond it and the two adapters the
    * class holds no state, so calls share nothing but the database.
    */
   private final RoomDatabase __db;
   /**
    * Builds and binds the full-row INSERT. addProxy uses it for one entity and gets back a row id;
    * insert uses it for a list and gets back one id per entity, in list order.
    */
   private final EntityInsertAdapter<ProxyEntity> __insertAdapterOfProxyEntity;
   /**
    * Builds and binds the full-row UPDATE that is matched by id. handle returns the rows changed
    * for one entity, and handleMultiple adds up those counts over a list.
    */
   private final EntityDeleteOrUpdateAdapter<ProxyEntity> __updateAdapterOfProxyEntity;

   /**
    * Only builds the two adapters; no SQL runs until a method is called.
    */
   public ProxyEntity_Dao_Impl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertAdapterOfProxyEntity = new EntityInsertAdapter<ProxyEntity>() {
         @Override
         public String createQuery() {
            // nullif(?, 0) turns an id of 0 into NULL, so an entity that was never saved does not
            // try to claim key 0. Any other id is written as given, and OR ABORT makes a clash
            // with an existing row throw rather than replace it: id 17 when row 17 exists fails.
            return "INSERT OR ABORT INTO `profiles` (`id`,`type`,`name`,`gid`,`user_order`,`latency`,`latency_at`,`dl_speed`,`ul_speed`,`test_country`,`ip_out`,`outbound_json`,`traffic_dl`,`traffic_up`,`test_error`,`service_checks`,`endpoint_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SQLiteStatement statement, ProxyEntity entity) {
            // Parameter indexes follow the column list in createQuery one for one. Adding or
            // moving a column means shifting every later index here, in the update adapter, and in
            // the positional readers further down.
            statement.bindLong(1, entity.getId());
            statement.bindText(2, entity.getType());
            // name and the test columns (dl_speed, ul_speed, test_country, ip_out, test_error) are
            // the nullable text columns: a Java null becomes SQL NULL, and every reader checks
            // isNull on these same columns, so null comes back as null.
            if (entity.getName() == null) {
               statement.bindNull(3);
            } else {
               statement.bindText(3, entity.getName());
            }

            // gid and user_order are written exactly as the entity holds them. Nothing here checks
            // that the order is free in that group or keeps the group's orders dense.
            statement.bindLong(4, entity.getGroupId());
            statement.bindLong(5, entity.getUserOrder());
            // latency is an int widened to long for binding; the readers narrow it back with an
            // (int) cast.
            statement.bindLong(6, entity.getLatency());
            statement.bindLong(7, entity.getLatencyAt());
            if (entity.getDlSpeed() == null) {
               statement.bindNull(8);
            } else {
               statement.bindText(8, entity.getDlSpeed());
            }

            if (entity.getUlSpeed() == null) {
               statement.bindNull(9);
            } else {
               statement.bindText(9, entity.getUlSpeed());
            }

            if (entity.getTestCountry() == null) {
               statement.bindNull(10);
            } else {
               statement.bindText(10, entity.getTestCountry());
            }

            if (entity.getIpOut() == null) {
               statement.bindNull(11);
            } else {
               statement.bindText(11, entity.getIpOut());
            }

            // outbound_json is bound with bindText and has no null branch, unlike the nullable
            // columns above.
            statement.bindText(12, entity.getOutboundJson());
            // getRx and getTx go to traffic_dl and traffic_up. The Java names don't match the
            // column names, so match them by index, not by name.
            statement.bindLong(13, entity.getRx());
            statement.bindLong(14, entity.getTx());
            if (entity.getTestError() == null) {
               statement.bindNull(15);
            } else {
               statement.bindText(15, entity.getTestError());
            }

            // service_checks and endpoint_json are also bound without a null branch, like type and
            // outbound_json.
            statement.bindText(16, entity.getServiceChecks());
            statement.bindText(17, entity.getEndpointJson());
         }
      };
      this.__updateAdapterOfProxyEntity = new EntityDeleteOrUpdateAdapter<ProxyEntity>() {
         @Override
         public String createQuery() {
            // Every column is rewritten, id included, and the row is found by the id bound last.
            // An entity whose id matches no row changes nothing, and handle reports 0.
            return "UPDATE OR ABORT `profiles` SET `id` = ?,`type` = ?,`name` = ?,`gid` = ?,`user_order` = ?,`latency` = ?,`latency_at` = ?,`dl_speed` = ?,`ul_speed` = ?,`test_country` = ?,`ip_out` = ?,`outbound_json` = ?,`traffic_dl` = ?,`traffic_up` = ?,`test_error` = ?,`service_checks` = ?,`endpoint_json` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SQLiteStatement statement, ProxyEntity entity) {
            // Both SET `id` and the WHERE id come from getId, so the key is written back
            // unchanged. If the two bindings ever differed, the row's key would move.
            statement.bindLong(1, entity.getId());
            statement.bindText(2, entity.getType());
            if (entity.getName() == null) {
               statement.bindNull(3);
            } else {
               statement.bindText(3, entity.getName());
            }

            statement.bindLong(4, entity.getGroupId());
            statement.bindLong(5, entity.getUserOrder());
            statement.bindLong(6, entity.getLatency());
            statement.bindLong(7, entity.getLatencyAt());
            if (entity.getDlSpeed() == null) {
               statement.bindNull(8);
            } else {
               statement.bindText(8, entity.getDlSpeed());
            }

            if (entity.getUlSpeed() == null) {
               statement.bindNull(9);
            } else {
               statement.bindText(9, entity.getUlSpeed());
            }

            if (entity.getTestCountry() == null) {
               statement.bindNull(10);
            } else {
               statement.bindText(10, entity.getTestCountry());
            }

            if (entity.getIpOut() == null) {
               statement.bindNull(11);
            } else {
               statement.bindText(11, entity.getIpOut());
            }

            // Same non-null binding for outbound_json as in the insert adapter.
            statement.bindText(12, entity.getOutboundJson());
            statement.bindLong(13, entity.getRx());
            statement.bindLong(14, entity.getTx());
            if (entity.getTestError() == null) {
               statement.bindNull(15);
            } else {
               statement.bindText(15, entity.getTestError());
            }

            statement.bindText(16, entity.getServiceChecks());
            statement.bindText(17, entity.getEndpointJson());
            // Index 18 is the WHERE parameter and comes after all 17 SET values.
            statement.bindLong(18, entity.getId());
         }
      };
   }

   /**
    * Empty because every column maps straight to a long or a String, so Room needs no type
    * converters for this DAO.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public void reset() {
      // Deletes every profile in a single write transaction and returns nothing, so callers can't
      // tell how many rows were removed.
      DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         ProxyEntity_Dao_Impl.resetTx(_connection);
         return null;
      });
   }

   @Override
   public long addProxy(ProxyEntity proxy) {
      // The unboxed result is the new row id. For an entity with id 0 it is the key the database
      // chose, so callers read the id from here and not from the entity.
      return (Long)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.this.addProxyTx(proxy, _connection));
   }

   @Override
   public int updateProxy(ProxyEntity proxy) {
      // Returns 1 when a row with the entity's id exists and was rewritten, 0 when none does.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.this.updateProxyTx(proxy, _connection));
   }

   @Override
   public int updateProxy(List<ProxyEntity> proxy) {
      // The whole list is updated inside one write transaction, so an ABORT on any entity undoes
      // the earlier ones too. The result is the sum of per-entity counts: three entities with one
      // unknown id give 2.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.this.updateProxyTx(proxy, _connection));
   }

   @Override
   public List<Long> insert(List<ProxyEntity> proxies) {
      // The ids come back in the same order as proxies. Because the batch runs in one transaction,
      // a key clash partway through rolls back the rows already inserted.
      return (List<Long>)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.this.insertTx(proxies, _connection));
   }

   @Override
   public int clearGroupLatency(long groupId) {
      // Clears latency for every profile in the group; clearGroupLatencyTx decides row by row
      // whether test_error is cleared too.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.clearGroupLatencyTx(groupId, _connection));
   }

   @Override
   public int clearGroupSpeed(long groupId) {
      // Clears both speed columns for the group; clearGroupSpeedTx decides whether test_error goes
      // with them.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.clearGroupSpeedTx(groupId, _connection));
   }

   @Override
   public int clearGroupServiceChecks(long groupId) {
      // Returns how many of the group's rows had service_checks set to ''.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.clearGroupServiceChecksTx(groupId, _connection));
   }

   @Override
   public int clearGroupExitIp(long groupId) {
      // Clears the exit address and country for the group; clearGroupExitIpTx decides what happens
      // to test_error.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.clearGroupExitIpTx(groupId, _connection));
   }

   @Override
   public int clearGroupTestResults(long groupId) {
      // Resets every test column of the group in one statement. clearTestResults does the same for
      // an explicit list of ids.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.clearGroupTestResultsTx(groupId, _connection));
   }

   @Override
   public int clearTestResults(List<Long> ids) {
      // The SQL text is built before the database is entered, with one placeholder per id: ids [3,
      // 8, 8] give "IN (?,?,?)".
      final StringBuilder _stringBuilder = new StringBuilder();
      // service_checks is reset to '' rather than NULL, because the readers take it with getText
      // and no null check.
      _stringBuilder.append("UPDATE `profiles` SET `latency` = 0, `latency_at` = 0, `dl_speed` = NULL, `ul_speed` = NULL, `test_country` = NULL, `ip_out` = NULL, `test_error` = NULL, `service_checks` = '' WHERE `id` IN (");
      final int _inputSize = ids.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      final String _sql = _stringBuilder.toString();
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            int _argIndex = 1;
            Iterator<Long> _iterator = ids.iterator();

            while(_iterator.hasNext()) {
               // Binding starts at index 1 and moves up by one per element, in list order, so each
               // id lands on its own placeholder. A repeated id is bound twice but its row is
               // still updated once.
               _stmt.bindLong(_argIndex, _iterator.next());
               ++_argIndex;
            }

            // A single step runs the whole UPDATE. The count is the rows this statement changed:
            // [3, 8, 8] with both rows present gives 2.
            _stmt.step();
            return SQLiteConnectionUtil.getTotalChangedRows(_connection);
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public int deleteByIds(List<Long> ids) {
      final StringBuilder stringBuilder = new StringBuilder();
      // Removes every listed profile in one statement. Ids with no row are skipped, and the other
      // rows in their groups keep their user_order values.
      stringBuilder.append("DELETE FROM `profiles` WHERE `id` IN (");
      final int inputSize = ids.size();
      StringUtil.appendPlaceholders(stringBuilder, inputSize);
      stringBuilder.append(")");
      final String sql = stringBuilder.toString();
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (connection) -> {
         // Runs inside a write transaction, so a failure while binding or stepping leaves no row
         // deleted.
         SQLiteStatement statement = connection.prepare(sql);

         try {
            int argIndex = 1;
            Iterator<Long> iterator = ids.iterator();

            while(iterator.hasNext()) {
               statement.bindLong(argIndex, iterator.next());
               ++argIndex;
            }

            // Returns the number of rows actually deleted, not the list size: [4, 4, 99] with only
            // row 4 present gives 1.
            statement.step();
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
         } finally {
            statement.close();
         }
      });
   }

   @Override
   public int deleteById(long id) {
      // Returns 1 if the profile existed and was deleted, otherwise 0.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.deleteByIdTx(id, _connection));
   }

   @Override
   public void setGroup(long id, long groupId, long userOrder) {
      // Moves one profile to another group at the given position in one UPDATE. It neither closes
      // the gap left in the old group nor checks that the new position is free; closeGap and
      // nextOrder are the methods here that work on those positions.
      DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         ProxyEntity_Dao_Impl.setGroupTx(groupId, userOrder, id, _connection);
         return null;
      });
   }

   @Override
   public ProxyEntity getById(long id) {
      // The row is matched by id and only the first result row is read.
      final String _sql = "SELECT * FROM `profiles` WHERE `id` = ?";
      return (ProxyEntity)DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            _stmt.bindLong(1, id);
            // Column positions are looked up by name once, before any row is read.
            // getColumnIndexOrThrow throws if SELECT * lacks one of these columns, so a schema
            // that has drifted from the entity fails here.
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
            final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gid");
            final int _columnIndexOfUserOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_order");
            final int _columnIndexOfLatency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency");
            final int _columnIndexOfLatencyAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_at");
            final int _columnIndexOfDlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dl_speed");
            final int _columnIndexOfUlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ul_speed");
            final int _columnIndexOfTestCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_country");
            final int _columnIndexOfIpOut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_out");
            final int _columnIndexOfOutboundJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "outbound_json");
            final int _columnIndexOfRx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_dl");
            final int _columnIndexOfTx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_up");
            final int _columnIndexOfTestError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_error");
            final int _columnIndexOfServiceChecks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "service_checks");
            final int _columnIndexOfEndpointJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint_json");
            ProxyEntity _result;
            // With no matching row, step returns false and the method returns null rather than an
            // empty entity.
            if (_stmt.step()) {
               final long _tmpId;
               _tmpId = _stmt.getLong(_columnIndexOfId);
               final String _tmpType;
               // type is read with getText and no isNull check, relying on every writer storing
               // text in it.
               _tmpType = _stmt.getText(_columnIndexOfType);
               final String _tmpName;
               if (_stmt.isNull(_columnIndexOfName)) {
                  _tmpName = null;
               } else {
                  _tmpName = _stmt.getText(_columnIndexOfName);
               }
               final long _tmpGroupId;
               _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId);
               final long _tmpUserOrder;
               _tmpUserOrder = _stmt.getLong(_columnIndexOfUserOrder);
               final int _tmpLatency;
               // The stored value is 64-bit and the (int) cast keeps only its low 32 bits. Values
               // written through this class come from an int, so they fit.
               _tmpLatency = (int) _stmt.getLong(_columnIndexOfLatency);
               final long _tmpLatencyAt;
               _tmpLatencyAt = _stmt.getLong(_columnIndexOfLatencyAt);
               final String _tmpDlSpeed;
               if (_stmt.isNull(_columnIndexOfDlSpeed)) {
                  _tmpDlSpeed = null;
               } else {
                  _tmpDlSpeed = _stmt.getText(_columnIndexOfDlSpeed);
               }
               final String _tmpUlSpeed;
               if (_stmt.isNull(_columnIndexOfUlSpeed)) {
                  _tmpUlSpeed = null;
               } else {
                  _tmpUlSpeed = _stmt.getText(_columnIndexOfUlSpeed);
               }
               final String _tmpTestCountry;
               if (_stmt.isNull(_columnIndexOfTestCountry)) {
                  _tmpTestCountry = null;
               } else {
                  _tmpTestCountry = _stmt.getText(_columnIndexOfTestCountry);
               }
               final String _tmpIpOut;
               if (_stmt.isNull(_columnIndexOfIpOut)) {
                  _tmpIpOut = null;
               } else {
                  _tmpIpOut = _stmt.getText(_columnIndexOfIpOut);
               }
               final String _tmpOutboundJson;
               _tmpOutboundJson = _stmt.getText(_columnIndexOfOutboundJson);
               final long _tmpRx;
               _tmpRx = _stmt.getLong(_columnIndexOfRx);
               final long _tmpTx;
               _tmpTx = _stmt.getLong(_columnIndexOfTx);
               final String _tmpTestError;
               if (_stmt.isNull(_columnIndexOfTestError)) {
                  _tmpTestError = null;
               } else {
                  _tmpTestError = _stmt.getText(_columnIndexOfTestError);
               }
               final String _tmpServiceChecks;
               _tmpServiceChecks = _stmt.getText(_columnIndexOfServiceChecks);
               final String _tmpEndpointJson;
               _tmpEndpointJson = _stmt.getText(_columnIndexOfEndpointJson);
               // Arguments follow the column order: traffic_dl becomes rx and traffic_up becomes
               // tx.
               _result = new ProxyEntity(_tmpId, _tmpType, _tmpName, _tmpGroupId, _tmpUserOrder, _tmpLatency, _tmpLatencyAt, _tmpDlSpeed, _tmpUlSpeed, _tmpTestCountry, _tmpIpOut, _tmpOutboundJson, _tmpRx, _tmpTx, _tmpTestError, _tmpServiceChecks, _tmpEndpointJson);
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
   public List<ProxyEntity> getEntities(List<Long> ids) {
      final StringBuilder _stringBuilder = new StringBuilder();
      // Rows come back in whatever order SQLite gives, not in the order of ids. A missing id
      // yields nothing, and a repeated id yields one entity.
      _stringBuilder.append("SELECT * FROM `profiles` WHERE `id` IN (");
      final int _inputSize = ids.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      final String _sql = _stringBuilder.toString();
      return (List<ProxyEntity>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            int _argIndex = 1;
            Iterator<Long> _iterator = ids.iterator();

            while(_iterator.hasNext()) {
               _stmt.bindLong(_argIndex, _iterator.next());
               ++_argIndex;
            }

            // The column lookups come after binding but before the first step; each row is then
            // read at the same positions.
            final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
            final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gid");
            final int _columnIndexOfUserOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_order");
            final int _columnIndexOfLatency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency");
            final int _columnIndexOfLatencyAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_at");
            final int _columnIndexOfDlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dl_speed");
            final int _columnIndexOfUlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ul_speed");
            final int _columnIndexOfTestCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_country");
            final int _columnIndexOfIpOut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_out");
            final int _columnIndexOfOutboundJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "outbound_json");
            final int _columnIndexOfRx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_dl");
            final int _columnIndexOfTx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_up");
            final int _columnIndexOfTestError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_error");
            final int _columnIndexOfServiceChecks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "service_checks");
            final int _columnIndexOfEndpointJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint_json");
            final List<ProxyEntity> _result = new ArrayList<ProxyEntity>();

            // One entity per matching row; no matches give an empty list, never null.
            while(_stmt.step()) {
               final ProxyEntity _item_1;
               final long _tmpId;
               _tmpId = _stmt.getLong(_columnIndexOfId);
               final String _tmpType;
               _tmpType = _stmt.getText(_columnIndexOfType);
               final String _tmpName;
               if (_stmt.isNull(_columnIndexOfName)) {
                  _tmpName = null;
               } else {
                  _tmpName = _stmt.getText(_columnIndexOfName);
               }
               final long _tmpGroupId;
               _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId);
               final long _tmpUserOrder;
               _tmpUserOrder = _stmt.getLong(_columnIndexOfUserOrder);
               final int _tmpLatency;
               _tmpLatency = (int) _stmt.getLong(_columnIndexOfLatency);
               final long _tmpLatencyAt;
               _tmpLatencyAt = _stmt.getLong(_columnIndexOfLatencyAt);
               final String _tmpDlSpeed;
               if (_stmt.isNull(_columnIndexOfDlSpeed)) {
                  _tmpDlSpeed = null;
               } else {
                  _tmpDlSpeed = _stmt.getText(_columnIndexOfDlSpeed);
               }
               final String _tmpUlSpeed;
               if (_stmt.isNull(_columnIndexOfUlSpeed)) {
                  _tmpUlSpeed = null;
               } else {
                  _tmpUlSpeed = _stmt.getText(_columnIndexOfUlSpeed);
               }
               final String _tmpTestCountry;
               if (_stmt.isNull(_columnIndexOfTestCountry)) {
                  _tmpTestCountry = null;
               } else {
                  _tmpTestCountry = _stmt.getText(_columnIndexOfTestCountry);
               }
               final String _tmpIpOut;
               if (_stmt.isNull(_columnIndexOfIpOut)) {
                  _tmpIpOut = null;
               } else {
                  _tmpIpOut = _stmt.getText(_columnIndexOfIpOut);
               }
               final String _tmpOutboundJson;
               _tmpOutboundJson = _stmt.getText(_columnIndexOfOutboundJson);
               final long _tmpRx;
               _tmpRx = _stmt.getLong(_columnIndexOfRx);
               final long _tmpTx;
               _tmpTx = _stmt.getLong(_columnIndexOfTx);
               final String _tmpTestError;
               if (_stmt.isNull(_columnIndexOfTestError)) {
                  _tmpTestError = null;
               } else {
                  _tmpTestError = _stmt.getText(_columnIndexOfTestError);
               }
               final String _tmpServiceChecks;
               _tmpServiceChecks = _stmt.getText(_columnIndexOfServiceChecks);
               final String _tmpEndpointJson;
               _tmpEndpointJson = _stmt.getText(_columnIndexOfEndpointJson);
               _item_1 = new ProxyEntity(_tmpId, _tmpType, _tmpName, _tmpGroupId, _tmpUserOrder, _tmpLatency, _tmpLatencyAt, _tmpDlSpeed, _tmpUlSpeed, _tmpTestCountry, _tmpIpOut, _tmpOutboundJson, _tmpRx, _tmpTx, _tmpTestError, _tmpServiceChecks, _tmpEndpointJson);
               _result.add(_item_1);
            }

            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public List<Long> existingIds(List<Long> ids) {
      final StringBuilder _stringBuilder = new StringBuilder();
      // Returns the listed ids that have a row, each once, in no fixed order: [1, 2, 99] with 99
      // absent gives 1 and 2.
      _stringBuilder.append("SELECT `id` FROM `profiles` WHERE `id` IN (");
      final int _inputSize = ids.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      final String _sql = _stringBuilder.toString();
      return (List<Long>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            int _argIndex = 1;
            Iterator<Long> _iterator = ids.iterator();

            while(_iterator.hasNext()) {
               _stmt.bindLong(_argIndex, _iterator.next());
               ++_argIndex;
            }

            final List<Long> _result = new ArrayList<Long>();

            while(_stmt.step()) {
               // Column 0 is the only projected column.
               _result.add(_stmt.getLong(0));
            }

            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public List<ProxyEntity> getWithoutData(List<Long> ids) {
      final StringBuilder _stringBuilder = new StringBuilder();
      // Projects the light columns and swaps the heavy ones for constants: type, outbound_json and
      // service_checks become '', endpoint_json becomes '{}', and name, test_country and
      // test_error become NULL. The constants are text, so the non-null getText reads still work.
      // gid, user_order, latency, latency_at, the speeds, ip_out and the traffic counters are real
      // values.
      _stringBuilder.append("SELECT `id`, '' AS `type`, NULL AS `name`, `gid`, `user_order`, `latency`, `latency_at`, `dl_speed`, `ul_speed`, NULL AS `test_country`, `ip_out`, '' AS `outbound_json`, `traffic_dl`, `traffic_up`, NULL AS `test_error`, '' AS `service_checks`, '{}' AS `endpoint_json` FROM `profiles` WHERE `id` IN (");
      final int _inputSize = ids.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      final String _sql = _stringBuilder.toString();
      return (List<ProxyEntity>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            int _argIndex = 1;
            Iterator<Long> _iterator = ids.iterator();

            while(_iterator.hasNext()) {
               _stmt.bindLong(_argIndex, _iterator.next());
               ++_argIndex;
            }

            // Columns are read by position, following the projection order of the query
            final List<ProxyEntity> _result = new ArrayList<ProxyEntity>();

            while(_stmt.step()) {
               final ProxyEntity _item_1;
               final long _tmpId;
               _tmpId = _stmt.getLong(0);
               final String _tmpType;
               // Always '' here, because the query supplies a constant for this column.
               _tmpType = _stmt.getText(1);
               final String _tmpName;
               // Always NULL in this projection, so every entity from this method has a null name;
               // the same goes for positions 9 and 14.
               if (_stmt.isNull(2)) {
                  _tmpName = null;
               } else {
                  _tmpName = _stmt.getText(2);
               }
               final long _tmpGroupId;
               _tmpGroupId = _stmt.getLong(3);
               final long _tmpUserOrder;
               _tmpUserOrder = _stmt.getLong(4);
               final int _tmpLatency;
               _tmpLatency = (int) _stmt.getLong(5);
               final long _tmpLatencyAt;
               _tmpLatencyAt = _stmt.getLong(6);
               final String _tmpDlSpeed;
               if (_stmt.isNull(7)) {
                  _tmpDlSpeed = null;
               } else {
                  _tmpDlSpeed = _stmt.getText(7);
               }
               final String _tmpUlSpeed;
               if (_stmt.isNull(8)) {
                  _tmpUlSpeed = null;
               } else {
                  _tmpUlSpeed = _stmt.getText(8);
               }
               final String _tmpTestCountry;
               if (_stmt.isNull(9)) {
                  _tmpTestCountry = null;
               } else {
                  _tmpTestCountry = _stmt.getText(9);
               }
               final String _tmpIpOut;
               if (_stmt.isNull(10)) {
                  _tmpIpOut = null;
               } else {
                  _tmpIpOut = _stmt.getText(10);
               }
               final String _tmpOutboundJson;
               _tmpOutboundJson = _stmt.getText(11);
               final long _tmpRx;
               _tmpRx = _stmt.getLong(12);
               final long _tmpTx;
               _tmpTx = _stmt.getLong(13);
               final String _tmpTestError;
               if (_stmt.isNull(14)) {
                  _tmpTestError = null;
               } else {
                  _tmpTestError = _stmt.getText(14);
               }
               final String _tmpServiceChecks;
               _tmpServiceChecks = _stmt.getText(15);
               final String _tmpEndpointJson;
               _tmpEndpointJson = _stmt.getText(16);
               // Entities built here carry placeholder text. updateProxy writes every column, so
               // handing it one of these would store '' and '{}' over the real data.
               _item_1 = new ProxyEntity(_tmpId, _tmpType, _tmpName, _tmpGroupId, _tmpUserOrder, _tmpLatency, _tmpLatencyAt, _tmpDlSpeed, _tmpUlSpeed, _tmpTestCountry, _tmpIpOut, _tmpOutboundJson, _tmpRx, _tmpTx, _tmpTestError, _tmpServiceChecks, _tmpEndpointJson);
               _result.add(_item_1);
            }

            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public boolean isDense(long groupId) {
      // Reports whether the group's user_order values form exactly 0, 1, ..., n-1; see isDenseTx
      // for worked cases.
      return (Boolean)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.isDenseTx(groupId, _connection));
   }

   @Override
   public void setUserOrder(long id, long userOrder) {
      DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         // Writes a new position for one profile without shifting the others, so two profiles can
         // share an order until a caller rearranges them.
         ProxyEntity_Dao_Impl.setUserOrderTx(userOrder, id, _connection);
         return null;
      });
   }

   @Override
   public List<Long> groupsOf(List<Long> ids) {
      final StringBuilder _stringBuilder = new StringBuilder();
      // Returns the distinct group ids of the listed profiles in no fixed order: ids [1, 2, 3] in
      // groups 5, 5, 7 give 5 and 7.
      _stringBuilder.append("SELECT DISTINCT `gid` FROM `profiles` WHERE `id` IN (");
      final int _inputSize = ids.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      final String _sql = _stringBuilder.toString();
      // The id list and the SQL built from its size are both passed to groupsOfTx, which binds one
      // id per placeholder.
      return (List<Long>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.groupsOfTx(ids, _sql, _connection));
   }

   @Override
   public void closeGap(long groupId, long userOrder) {
      // Pulls every later profile in the group back by one; see closeGapTx for a worked case.
      DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
         ProxyEntity_Dao_Impl.closeGapTx(groupId, userOrder, _connection);
         return null;
      });
   }

   @Override
   public long countByGroup(long groupId) {
      // Returns 0 for an empty or unknown group, because COUNT over no rows still yields one row
      // holding 0.
      return (Long)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.countByGroupTx(groupId, _connection));
   }

   @Override
   public List<ProxyEntity> getUnnamed() {
      // Catches both NULL and empty names, ordered by ascending id so repeated calls list them the
      // same way.
      final String _sql = "SELECT * FROM `profiles` WHERE `name` IS NULL OR `name` = '' ORDER BY `id`";
      return (List<ProxyEntity>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.getUnnamedTx(_sql, _connection));
   }

   @Override
   public List<ProfileName> getNamesByGroup(long groupId) {
      // Sorted by user_order, with id as the tie-breaker, so profiles that share an order still
      // come out in a stable sequence.
      final String _sql = "SELECT `id`, `gid`, `type`, `name` FROM `profiles` WHERE `gid` = ? ORDER BY `user_order`, `id`";
      return (List<ProfileName>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            _stmt.bindLong(1, groupId);
            final List<ProfileName> _result = new ArrayList<ProfileName>();

            while(_stmt.step()) {
               // Read by position: 0 id, 1 gid, 2 type, 3 name, matching the SELECT list. type is
               // read without a null check, like everywhere else in this class.
               final long _tmpId = _stmt.getLong(0);
               final long _tmpGroupId = _stmt.getLong(1);
               final String _tmpType = _stmt.getText(2);
               final String _tmpName;
               if (_stmt.isNull(3)) {
                  _tmpName = null;
               } else {
                  _tmpName = _stmt.getText(3);
               }

               _result.add(new ProfileName(_tmpId, _tmpGroupId, _tmpType, _tmpName));
            }

            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public List<ProfilePosition> getPositionsByGroup(long groupId) {
      // Only id and user_order are fetched, in the same order as getNamesByGroup and
      // getIdsByGroup, so results taken from the same data line up index by index.
      final String _sql = "SELECT `id`, `user_order` FROM `profiles` WHERE `gid` = ? ORDER BY `user_order`, `id`";
      return (List<ProfilePosition>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            _stmt.bindLong(1, groupId);
            final List<ProfilePosition> _result = new ArrayList<ProfilePosition>();

            while(_stmt.step()) {
               final ProfilePosition _item;
               final long _tmpId;
               _tmpId = _stmt.getLong(0);
               final long _tmpUserOrder;
               _tmpUserOrder = _stmt.getLong(1);
               _item = new ProfilePosition(_tmpId, _tmpUserOrder);
               _result.add(_item);
            }

            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public List<ProxyEntity> getAll() {
      // No ORDER BY, so the list comes back in whatever order SQLite returns the rows.
      return (List<ProxyEntity>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.getAllTx(_connection));
   }

   @Override
   public long nextOrder(long groupId) {
      // Returns the position just past the group's highest order, or 0 for an empty group; see
      // nextOrderTx.
      return (Long)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.nextOrderTx(groupId, _connection));
   }

   @Override
   public List<Long> getIdsByGroup(long groupId) {
      // Uses the same ordering as getByGroup, so index i here and index i there refer to the same
      // profile.
      final String _sql = "SELECT `id` FROM `profiles` WHERE `gid` = ? ORDER BY `user_order`, `id`";
      return (List<Long>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.getIdsByGroupTx(groupId, _sql, _connection));
   }

   @Override
   public List<ProxyEntity> getByGroup(long groupId) {
      final String _sql = "SELECT * FROM `profiles` WHERE `gid` = ? ORDER BY `user_order`, `id`";
      // Full entities for one group, in group order; an unknown group gives an empty list.
      return (List<ProxyEntity>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.getByGroupTx(groupId, _sql, _connection));
   }

   @Override
   public List<ProxyEntity> getWithoutDataByGroup(long groupId) {
      // Same constant-filled projection as getWithoutData, but selected by gid and with no ORDER
      // BY. The positional readers in getWithoutDataByGroupTx depend on this exact column order.
      final String _sql = "SELECT `id`, '' AS `type`, NULL AS `name`, `gid`, `user_order`, `latency`, `latency_at`, `dl_speed`, `ul_speed`, NULL AS `test_country`, `ip_out`, '' AS `outbound_json`, `traffic_dl`, `traffic_up`, NULL AS `test_error`, '' AS `service_checks`, '{}' AS `endpoint_json` FROM `profiles` WHERE `gid` = ?";
      return (List<ProxyEntity>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.getWithoutDataByGroupTx(groupId, _sql, _connection));
   }

   @Override
   public Long orderInGroup(long id, long groupId) {
      final String _sql = "SELECT `user_order` FROM `profiles` WHERE `id` = ? AND `gid` = ?";
      // Returns null when the profile does not exist or sits in another group, so a null result
      // also serves as a membership test.
      return (Long)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.orderInGroupTx(id, groupId, _sql, _connection));
   }

   @Override
   public int resetTraffic(long[] ids) {
      final StringBuilder _stringBuilder = new StringBuilder();
      // The array form takes its placeholder count from ids.length; the traffic counters are set
      // to 0 and no other column changes.
      _stringBuilder.append("UPDATE `profiles` SET `traffic_dl` = 0, `traffic_up` = 0 WHERE `id` IN (");
      final int _inputSize = ids.length;
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      final String _sql = _stringBuilder.toString();
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.resetTrafficTx(ids, _sql, _connection));
   }

   @Override
   public List<Long> idsOutsideGroup(List<Long> ids, long groupId) {
      final StringBuilder _stringBuilder = new StringBuilder();
      _stringBuilder.append("SELECT `id` FROM `profiles` WHERE `id` IN (");
      final int _inputSize = ids.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      // The group filter is added after the closing parenthesis of the IN list, so its placeholder
      // comes last.
      _stringBuilder.append(") AND `gid` != ");
      _stringBuilder.append("?");
      final String _sql = _stringBuilder.toString();
      return (List<Long>)DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
         final SQLiteStatement _stmt = _connection.prepare(_sql);

         try {
            int _argIndex = 1;
            Iterator<Long> _iterator = ids.iterator();

            while(_iterator.hasNext()) {
               _stmt.bindLong(_argIndex, _iterator.next());
               ++_argIndex;
            }

            // The group parameter index is set directly to one past the id placeholders: ids [5,
            // 9] take indexes 1 and 2, and the group takes 3.
            _argIndex = _inputSize + 1;
            _stmt.bindLong(_argIndex, groupId);
            final List<Long> _result = new ArrayList<Long>();

            // Returns the listed ids whose profiles sit in any group other than groupId; ids with
            // no row are left out as well.
            while(_stmt.step()) {
               _result.add(_stmt.getLong(0));
            }

            return _result;
         } finally {
            _stmt.close();
         }
      });
   }

   @Override
   public Long idByName(String name) {
      // When several profiles share a name, the lowest id wins because of ORDER BY id LIMIT 1. No
      // match gives null.
      final String _sql = "SELECT `id` FROM `profiles` WHERE `name` = ? ORDER BY `id` LIMIT 1";
      return (Long)DBUtil.performBlocking(this.__db, true, false, (_connection) -> ProxyEntity_Dao_Impl.idByNameTx(name, _sql, _connection));
   }

   @Override
   public int addTraffic(long id, long rx, long tx) {
      // Adds the deltas to the stored counters inside the database, in contrast to updateTraffic,
      // which overwrites them.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.addTrafficTx(rx, tx, id, _connection));
   }

   @Override
   public int updateTestResult(long id, int latency, long latencyAt, String dlSpeed, String ulSpeed, String testCountry, String ipOut, String testError) {
      // Writes latency, its time and every test column except service_checks. A null argument is
      // stored as NULL, so passing null clears that value.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.updateTestResultTx(latency, latencyAt, dlSpeed, ulSpeed, testCountry, ipOut, testError, id, _connection));
   }

   @Override
   public int updateServiceChecks(long id, String serviceChecks) {
      // The argument is bound with bindText, so it must be text; pass '' to clear it rather than
      // null.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.updateServiceChecksTx(serviceChecks, id, _connection));
   }

   @Override
   public int updateEndpointJson(long id, String endpointJson) {
      // Like updateServiceChecks, endpointJson must be non-null text, because readers take this
      // column with getText.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.updateEndpointJsonTx(endpointJson, id, _connection));
   }

   @Override
   public int updateTraffic(long id, long rx, long tx) {
      // Replaces both counters with the given values; the result is 1 if the id exists, otherwise
      // 0.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.updateTrafficTx(rx, tx, id, _connection));
   }

   @Override
   public int updateLatency(long id, int latency, long latencyAt, String testError) {
      // Touches only latency, latency_at and test_error; the speed and exit columns keep their
      // values.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.updateLatencyTx(latency, latencyAt, testError, id, _connection));
   }

   @Override
   public int updateOutbound(long id, String type, String name, String outboundJson) {
      // type and outboundJson must be non-null text, while name may be null and is then stored as
      // NULL.
      return (Integer)DBUtil.performBlocking(this.__db, false, true, (_connection) -> ProxyEntity_Dao_Impl.updateOutboundTx(type, name, outboundJson, id, _connection));
   }

   private static Object resetTx(SQLiteConnection _connection) {
      // No WHERE clause, so every row in `profiles` is deleted.
      final String _sql = "DELETE FROM `profiles`";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.step();
         return null;
      } finally {
         _stmt.close();
      }
   }

   private Long addProxyTx(ProxyEntity proxy, SQLiteConnection _connection) {
      // Returns the id of the inserted row, which for an id of 0 is the key SQLite assigned.
      return this.__insertAdapterOfProxyEntity.insertAndReturnId(_connection, proxy);
   }

   private Integer updateProxyTx(ProxyEntity proxy, SQLiteConnection _connection) {
      // The count from handle is 0 or 1 for a single entity matched by id.
      int _result = this.__updateAdapterOfProxyEntity.handle(_connection, proxy);
      return _result;
   }

   private Integer updateProxyTx(List<ProxyEntity> proxy, SQLiteConnection _connection) {
      // handleMultiple binds and steps once per entity on the same connection, adding up the
      // per-row counts.
      Integer _result = this.__updateAdapterOfProxyEntity.handleMultiple(_connection, proxy);
      return _result;
   }

   private List<Long> insertTx(List<ProxyEntity> proxies, SQLiteConnection _connection) {
      // One id per entity in list order; an aborting row throws and skips the rest.
      List<Long> _result = this.__insertAdapterOfProxyEntity.insertAndReturnIdsList(_connection, proxies);
      return _result;
   }

   private static Integer clearGroupLatencyTx(long groupId, SQLiteConnection _connection) {
      // SET expressions read each row's values from before the update, so the CASE tests the old
      // latency even though latency is set to 0 in the same statement. Take old latency -1 with
      // dl_speed NULL: COALESCE gives '', which is not 'N/A', so test_error is cleared. With
      // latency -2, or with dl_speed 'N/A', test_error is kept.
      final String _sql = "UPDATE `profiles` SET `latency` = 0, `latency_at` = 0, `test_error` = CASE WHEN `latency` < 0 AND `latency` != -2 AND COALESCE(`dl_speed`, '') != 'N/A' THEN NULL ELSE `test_error` END WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer clearGroupSpeedTx(long groupId, SQLiteConnection _connection) {
      // test_error is cleared only when dl_speed was 'N/A' and latency was not a negative value
      // other than -2. 'N/A' with latency 120 clears it; 'N/A' with latency -1 keeps it. A NULL
      // dl_speed makes the comparison NULL, so the ELSE branch keeps test_error.
      final String _sql = "UPDATE `profiles` SET `dl_speed` = NULL, `ul_speed` = NULL, `test_error` = CASE WHEN `dl_speed` = 'N/A' AND NOT (`latency` < 0 AND `latency` != -2) THEN NULL ELSE `test_error` END WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer clearGroupServiceChecksTx(long groupId, SQLiteConnection _connection) {
      // Writes '' instead of NULL, in line with the non-null getText reads of service_checks.
      final String _sql = "UPDATE `profiles` SET `service_checks` = '' WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer clearGroupExitIpTx(long groupId, SQLiteConnection _connection) {
      // This CASE has no ELSE, so when the test fails SQL yields NULL and test_error is cleared.
      // Latency -1 keeps it, and dl_speed 'N/A' keeps it. Latency 80 with dl_speed NULL gives
      // false OR NULL, which does not match, so test_error becomes NULL.
      final String _sql = "UPDATE `profiles` SET `ip_out` = NULL, `test_country` = NULL, `test_error` = CASE WHEN (`latency` < 0 AND `latency` != -2) OR `dl_speed` = 'N/A' THEN `test_error` END WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer clearGroupTestResultsTx(long groupId, SQLiteConnection _connection) {
      // Resets latency, speed, exit and service results together; service_checks gets '' so it
      // stays readable as text.
      final String _sql = "UPDATE `profiles` SET `latency` = 0, `latency_at` = 0, `dl_speed` = NULL, `ul_speed` = NULL, `test_country` = NULL, `ip_out` = NULL, `test_error` = NULL, `service_checks` = '' WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer deleteByIdTx(long id, SQLiteConnection _connection) {
      // Matches at most the rows with this id; the changed-row count is what deleteById returns.
      final String _sql = "DELETE FROM `profiles` WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Object setGroupTx(long groupId, long userOrder, long id, SQLiteConnection _connection) {
      // The bind order (gid, user_order, id) differs from the method's parameter order (id,
      // groupId, userOrder), which is why setGroup reorders its arguments when it calls this
      // helper.
      final String _sql = "UPDATE `profiles` SET `gid` = ?, `user_order` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         _stmt.bindLong(2, userOrder);
         _stmt.bindLong(3, id);
         _stmt.step();
      } finally {
         _stmt.close();
      }

      return null;
   }

   private static Boolean isDenseTx(long groupId, SQLiteConnection _connection) {
      // True when there are no duplicate orders, the lowest is 0 and the highest is count minus 1.
      // Orders 0, 1, 2 give 3 = 3, 0 = 0 and 2 = 2, so true. Orders 0, 2 give max 2, which is not
      // 1, so false. An empty group gives 0 = 0, COALESCE(MIN) 0 and COALESCE(MAX) -1 = -1, so
      // true.
      final String _sql = "SELECT COUNT(*) = COUNT(DISTINCT `user_order`) AND COALESCE(MIN(`user_order`), 0) = 0 AND COALESCE(MAX(`user_order`), -1) = COUNT(*) - 1 FROM `profiles` WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         final Boolean _result;
         if (_stmt.step()) {
            // SQLite returns the comparison as the integer 0 or 1, which becomes a Boolean here.
            _result = (int) _stmt.getLong(0) != 0;
         } else {
            _result = false;
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static Object setUserOrderTx(long userOrder, long id, SQLiteConnection _connection) {
      // The extra user_order != ? condition means a row that already holds the target order is not
      // rewritten at all; the same value is bound at index 1 and index 3.
      final String _sql = "UPDATE `profiles` SET `user_order` = ? WHERE `id` = ? AND `user_order` != ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, userOrder);
         _stmt.bindLong(2, id);
         _stmt.bindLong(3, userOrder);
         _stmt.step();
      } finally {
         _stmt.close();
      }

      return null;
   }

   private static Object closeGapTx(long groupId, long userOrder, SQLiteConnection _connection) {
      // Shifts only the orders strictly above userOrder. With orders 0, 1, 3, 4 and userOrder 2,
      // they become 0, 1, 2, 3. A profile still sitting at userOrder itself is not moved.
      final String _sql = "UPDATE `profiles` SET `user_order` = `user_order` - 1 WHERE `gid` = ? AND `user_order` > ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         _stmt.bindLong(2, userOrder);
         _stmt.step();
      } finally {
         _stmt.close();
      }

      return null;
   }

   private static Long countByGroupTx(long groupId, SQLiteConnection _connection) {
      // An aggregate with no GROUP BY returns exactly one row, so step succeeds even for an empty
      // group.
      final String _sql = "SELECT COUNT(*) FROM `profiles` WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         long _result;
         if (_stmt.step()) {
            _result = _stmt.getLong(0);
         } else {
            _result = 0L;
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static Long nextOrderTx(long groupId, SQLiteConnection _connection) {
      // COALESCE turns the NULL from an empty group into -1, so the result is 0. Orders 0 through
      // 4 give 5. Gaps are not filled: orders 0 and 7 give 8.
      final String _sql = "SELECT COALESCE(MAX(`user_order`), -1) + 1 FROM `profiles` WHERE `gid` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         long _result;
         if (_stmt.step()) {
            _result = _stmt.getLong(0);
         } else {
            _result = 0L;
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static List<ProxyEntity> getUnnamedTx(String _sql, SQLiteConnection _connection) {
      // The SQL comes from getUnnamed and has no parameters, so nothing is bound before stepping.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
         final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
         final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
         final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gid");
         final int _columnIndexOfUserOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_order");
         final int _columnIndexOfLatency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency");
         final int _columnIndexOfLatencyAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_at");
         final int _columnIndexOfDlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dl_speed");
         final int _columnIndexOfUlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ul_speed");
         final int _columnIndexOfTestCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_country");
         final int _columnIndexOfIpOut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_out");
         final int _columnIndexOfOutboundJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "outbound_json");
         final int _columnIndexOfRx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_dl");
         final int _columnIndexOfTx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_up");
         final int _columnIndexOfTestError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_error");
         final int _columnIndexOfServiceChecks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "service_checks");
         final int _columnIndexOfEndpointJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint_json");
         final List<ProxyEntity> _result = new ArrayList<ProxyEntity>();

         while(_stmt.step()) {
            final ProxyEntity _item;
            // The same name-based column lookup and null handling as getById, condensed into one
            // constructor call per row.
            _item = new ProxyEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfType), _stmt.isNull(_columnIndexOfName) ? null : _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfGroupId), _stmt.getLong(_columnIndexOfUserOrder), (int)_stmt.getLong(_columnIndexOfLatency), _stmt.getLong(_columnIndexOfLatencyAt), _stmt.isNull(_columnIndexOfDlSpeed) ? null : _stmt.getText(_columnIndexOfDlSpeed), _stmt.isNull(_columnIndexOfUlSpeed) ? null : _stmt.getText(_columnIndexOfUlSpeed), _stmt.isNull(_columnIndexOfTestCountry) ? null : _stmt.getText(_columnIndexOfTestCountry), _stmt.isNull(_columnIndexOfIpOut) ? null : _stmt.getText(_columnIndexOfIpOut), _stmt.getText(_columnIndexOfOutboundJson), _stmt.getLong(_columnIndexOfRx), _stmt.getLong(_columnIndexOfTx), _stmt.isNull(_columnIndexOfTestError) ? null : _stmt.getText(_columnIndexOfTestError), _stmt.getText(_columnIndexOfServiceChecks), _stmt.getText(_columnIndexOfEndpointJson));
            _result.add(_item);
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static List<Long> getIdsByGroupTx(long groupId, String _sql, SQLiteConnection _connection) {
      // The SQL is passed in from getIdsByGroup, whose ORDER BY fixes the list order.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         final List<Long> _result = new ArrayList<Long>();

         while(_stmt.step()) {
            _result.add(_stmt.getLong(0));
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static List<ProxyEntity> getAllTx(SQLiteConnection _connection) {
      // Reads the whole table into memory with no filter and no ordering.
      final String _sql = "SELECT * FROM `profiles`";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
         final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
         final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
         final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gid");
         final int _columnIndexOfUserOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_order");
         final int _columnIndexOfLatency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency");
         final int _columnIndexOfLatencyAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_at");
         final int _columnIndexOfDlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dl_speed");
         final int _columnIndexOfUlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ul_speed");
         final int _columnIndexOfTestCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_country");
         final int _columnIndexOfIpOut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_out");
         final int _columnIndexOfOutboundJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "outbound_json");
         final int _columnIndexOfRx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_dl");
         final int _columnIndexOfTx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_up");
         final int _columnIndexOfTestError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_error");
         final int _columnIndexOfServiceChecks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "service_checks");
         final int _columnIndexOfEndpointJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint_json");
         final List<ProxyEntity> _result = new ArrayList<ProxyEntity>();

         while(_stmt.step()) {
            final ProxyEntity _item;
            _item = new ProxyEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfType), _stmt.isNull(_columnIndexOfName) ? null : _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfGroupId), _stmt.getLong(_columnIndexOfUserOrder), (int)_stmt.getLong(_columnIndexOfLatency), _stmt.getLong(_columnIndexOfLatencyAt), _stmt.isNull(_columnIndexOfDlSpeed) ? null : _stmt.getText(_columnIndexOfDlSpeed), _stmt.isNull(_columnIndexOfUlSpeed) ? null : _stmt.getText(_columnIndexOfUlSpeed), _stmt.isNull(_columnIndexOfTestCountry) ? null : _stmt.getText(_columnIndexOfTestCountry), _stmt.isNull(_columnIndexOfIpOut) ? null : _stmt.getText(_columnIndexOfIpOut), _stmt.getText(_columnIndexOfOutboundJson), _stmt.getLong(_columnIndexOfRx), _stmt.getLong(_columnIndexOfTx), _stmt.isNull(_columnIndexOfTestError) ? null : _stmt.getText(_columnIndexOfTestError), _stmt.getText(_columnIndexOfServiceChecks), _stmt.getText(_columnIndexOfEndpointJson));
            _result.add(_item);
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static List<Long> groupsOfTx(List<Long> ids, String _sql, SQLiteConnection _connection) {
      // The caller built _sql with one placeholder per element of this same ids list, so the
      // number of bindings matches the SQL.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         int _argIndex = 1;
         Iterator<Long> _iterator = ids.iterator();

         while(_iterator.hasNext()) {
            _stmt.bindLong(_argIndex, _iterator.next());
            ++_argIndex;
         }

         final List<Long> _result = new ArrayList<Long>();

         // One group id per row, already de-duplicated by SELECT DISTINCT.
         while(_stmt.step()) {
            _result.add(_stmt.getLong(0));
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static List<ProxyEntity> getByGroupTx(long groupId, String _sql, SQLiteConnection _connection) {
      // The SQL is supplied by getByGroup and has a single gid parameter.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
         final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
         final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
         final int _columnIndexOfGroupId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gid");
         final int _columnIndexOfUserOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_order");
         final int _columnIndexOfLatency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency");
         final int _columnIndexOfLatencyAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latency_at");
         final int _columnIndexOfDlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dl_speed");
         final int _columnIndexOfUlSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ul_speed");
         final int _columnIndexOfTestCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_country");
         final int _columnIndexOfIpOut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip_out");
         final int _columnIndexOfOutboundJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "outbound_json");
         final int _columnIndexOfRx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_dl");
         final int _columnIndexOfTx = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_up");
         final int _columnIndexOfTestError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_error");
         final int _columnIndexOfServiceChecks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "service_checks");
         final int _columnIndexOfEndpointJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint_json");
         final List<ProxyEntity> _result = new ArrayList<ProxyEntity>();

         while(_stmt.step()) {
            final ProxyEntity _item;
            _item = new ProxyEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfType), _stmt.isNull(_columnIndexOfName) ? null : _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfGroupId), _stmt.getLong(_columnIndexOfUserOrder), (int)_stmt.getLong(_columnIndexOfLatency), _stmt.getLong(_columnIndexOfLatencyAt), _stmt.isNull(_columnIndexOfDlSpeed) ? null : _stmt.getText(_columnIndexOfDlSpeed), _stmt.isNull(_columnIndexOfUlSpeed) ? null : _stmt.getText(_columnIndexOfUlSpeed), _stmt.isNull(_columnIndexOfTestCountry) ? null : _stmt.getText(_columnIndexOfTestCountry), _stmt.isNull(_columnIndexOfIpOut) ? null : _stmt.getText(_columnIndexOfIpOut), _stmt.getText(_columnIndexOfOutboundJson), _stmt.getLong(_columnIndexOfRx), _stmt.getLong(_columnIndexOfTx), _stmt.isNull(_columnIndexOfTestError) ? null : _stmt.getText(_columnIndexOfTestError), _stmt.getText(_columnIndexOfServiceChecks), _stmt.getText(_columnIndexOfEndpointJson));
            _result.add(_item);
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static Long orderInGroupTx(long id, long groupId, String _sql, SQLiteConnection _connection) {
      // The query from orderInGroup matches on both id and gid.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, id);
         _stmt.bindLong(2, groupId);
         Long _result;
         // No row, or a NULL order, both produce null rather than 0, so callers can tell a missing
         // profile from one at position 0.
         if (_stmt.step() && !_stmt.isNull(0)) {
            _result = _stmt.getLong(0);
         } else {
            _result = null;
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static List<ProxyEntity> getWithoutDataByGroupTx(long groupId, String _sql, SQLiteConnection _connection) {
      // The SQL is supplied by getWithoutDataByGroup, whose SELECT list these fixed positions
      // follow.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, groupId);
         // Positions are hard-coded from that projection rather than looked up by name. Any change
         // to its column list must be mirrored in these seventeen numbers.
         final int _columnIndexOfId = 0;
         final int _columnIndexOfType = 1;
         final int _columnIndexOfName = 2;
         final int _columnIndexOfGroupId = 3;
         final int _columnIndexOfUserOrder = 4;
         final int _columnIndexOfLatency = 5;
         final int _columnIndexOfLatencyAt = 6;
         final int _columnIndexOfDlSpeed = 7;
         final int _columnIndexOfUlSpeed = 8;
         final int _columnIndexOfTestCountry = 9;
         final int _columnIndexOfIpOut = 10;
         final int _columnIndexOfOutboundJson = 11;
         final int _columnIndexOfRx = 12;
         final int _columnIndexOfTx = 13;
         final int _columnIndexOfTestError = 14;
         final int _columnIndexOfServiceChecks = 15;
         final int _columnIndexOfEndpointJson = 16;
         final List<ProxyEntity> _result = new ArrayList<ProxyEntity>();

         while(_stmt.step()) {
            final ProxyEntity _item;
            // The constant columns from the query land here as '' for type, outbound_json and
            // service_checks, '{}' for endpoint_json, and null for name, test_country and
            // test_error.
            _item = new ProxyEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfType), _stmt.isNull(_columnIndexOfName) ? null : _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfGroupId), _stmt.getLong(_columnIndexOfUserOrder), (int)_stmt.getLong(_columnIndexOfLatency), _stmt.getLong(_columnIndexOfLatencyAt), _stmt.isNull(_columnIndexOfDlSpeed) ? null : _stmt.getText(_columnIndexOfDlSpeed), _stmt.isNull(_columnIndexOfUlSpeed) ? null : _stmt.getText(_columnIndexOfUlSpeed), _stmt.isNull(_columnIndexOfTestCountry) ? null : _stmt.getText(_columnIndexOfTestCountry), _stmt.isNull(_columnIndexOfIpOut) ? null : _stmt.getText(_columnIndexOfIpOut), _stmt.getText(_columnIndexOfOutboundJson), _stmt.getLong(_columnIndexOfRx), _stmt.getLong(_columnIndexOfTx), _stmt.isNull(_columnIndexOfTestError) ? null : _stmt.getText(_columnIndexOfTestError), _stmt.getText(_columnIndexOfServiceChecks), _stmt.getText(_columnIndexOfEndpointJson));
            _result.add(_item);
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static Integer resetTrafficTx(long[] ids, String _sql, SQLiteConnection _connection) {
      // The SQL from resetTraffic has one placeholder per array element.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         int _argIndex = 1;
         // Array elements are bound in index order starting at parameter 1.
         for (int _index = 0; _index < ids.length; _index++) {
            _stmt.bindLong(_argIndex, ids[_index]);
            _argIndex++;
         }

         _stmt.step();
         // Counts only rows that exist: ids [1, 2] with only 1 present gives 1.
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Long idByNameTx(String name, String _sql, SQLiteConnection _connection) {
      // The SQL from idByName compares the name with = so only exact matches count.
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         // The name is bound as text; a NULL name column never equals it, so unnamed profiles are
         // not found here.
         _stmt.bindText(1, name);
         Long _result;
         if (_stmt.step() && !_stmt.isNull(0)) {
            _result = _stmt.getLong(0);
         } else {
            _result = null;
         }

         return _result;
      } finally {
         _stmt.close();
      }
   }

   private static Integer addTrafficTx(long rx, long tx, long id, SQLiteConnection _connection) {
      // The new value is computed from the stored one inside the statement: traffic_dl 1000 plus
      // rx 250 becomes 1250. Nothing caps the sum.
      final String _sql = "UPDATE `profiles` SET `traffic_dl` = `traffic_dl` + ?, `traffic_up` = `traffic_up` + ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         // rx goes to traffic_dl and tx goes to traffic_up, matching the order of the SET clause.
         _stmt.bindLong(1, rx);
         _stmt.bindLong(2, tx);
         _stmt.bindLong(3, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer updateTestResultTx(int latency, long latencyAt, String dlSpeed, String ulSpeed, String testCountry, String ipOut, String testError, long id, SQLiteConnection _connection) {
      // service_checks is deliberately left out, so a new test result does not reset the service
      // checks.
      final String _sql = "UPDATE `profiles` SET `latency` = ?, `latency_at` = ?, `dl_speed` = ?, `ul_speed` = ?, `test_country` = ?, `ip_out` = ?, `test_error` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         // latency is widened from int; readers cast it back to int.
         _stmt.bindLong(1, latency);
         _stmt.bindLong(2, latencyAt);
         if (dlSpeed == null) {
            _stmt.bindNull(3);
         } else {
            _stmt.bindText(3, dlSpeed);
         }

         if (ulSpeed == null) {
            _stmt.bindNull(4);
         } else {
            _stmt.bindText(4, ulSpeed);
         }

         if (testCountry == null) {
            _stmt.bindNull(5);
         } else {
            _stmt.bindText(5, testCountry);
         }

         if (ipOut == null) {
            _stmt.bindNull(6);
         } else {
            _stmt.bindText(6, ipOut);
         }

         if (testError == null) {
            _stmt.bindNull(7);
         } else {
            _stmt.bindText(7, testError);
         }

         // The id is bound last, at index 8, after the seven SET values.
         _stmt.bindLong(8, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer updateServiceChecksTx(String serviceChecks, long id, SQLiteConnection _connection) {
      // Replaces the whole service_checks text for one profile; it returns 0 when the id is
      // unknown.
      final String _sql = "UPDATE `profiles` SET `service_checks` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         // Bound without a null branch, unlike the test-result columns above.
         _stmt.bindText(1, serviceChecks);
         _stmt.bindLong(2, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer updateEndpointJsonTx(String endpointJson, long id, SQLiteConnection _connection) {
      // Replaces endpoint_json for one profile and leaves outbound_json untouched.
      final String _sql = "UPDATE `profiles` SET `endpoint_json` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         // Bound with bindText and no null branch, as the class rule for endpoint_json requires.
         _stmt.bindText(1, endpointJson);
         _stmt.bindLong(2, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer updateTrafficTx(long rx, long tx, long id, SQLiteConnection _connection) {
      // Overwrites both counters outright; addTrafficTx is the form that adds to them.
      final String _sql = "UPDATE `profiles` SET `traffic_dl` = ?, `traffic_up` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, rx);
         _stmt.bindLong(2, tx);
         _stmt.bindLong(3, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer updateLatencyTx(int latency, long latencyAt, String testError, long id, SQLiteConnection _connection) {
      // latency, latency_at and test_error are written together, even when the stored latency
      // already equals the new one.
      final String _sql = "UPDATE `profiles` SET `latency` = ?, `latency_at` = ?, `test_error` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         _stmt.bindLong(1, latency);
         _stmt.bindLong(2, latencyAt);
         if (testError == null) {
            _stmt.bindNull(3);
         } else {
            _stmt.bindText(3, testError);
         }

         // The id is bound last, at index 4, after latency, latency_at and test_error.
         _stmt.bindLong(4, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }

   private static Integer updateOutboundTx(String type, String name, String outboundJson, long id, SQLiteConnection _connection) {
      // Rewrites only the outbound definition columns; group, order, test results and traffic stay
      // as they are.
      final String _sql = "UPDATE `profiles` SET `type` = ?, `name` = ?, `outbound_json` = ? WHERE `id` = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);

      try {
         // type and outbound_json are bound as text with no null branch, while name alone gets the
         // NULL branch.
         _stmt.bindText(1, type);
         if (name == null) {
            _stmt.bindNull(2);
         } else {
            _stmt.bindText(2, name);
         }

         _stmt.bindText(3, outboundJson);
         _stmt.bindLong(4, id);
         _stmt.step();
         return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
         _stmt.close();
      }
   }
}
