/*
 * Stores and reads proxy groups in the `groups` SQLite table through Room, mapping each row to a
 * ProxyGroup and back. Every public method passes a callback to DBUtil.performBlocking, and that
 * callback forwards to a static helper. The helper prepares one SQL statement on the given
 * connection, binds the arguments, steps it and closes it. Reads run read-only without a
 * transaction, while writes run on a writable connection inside a transaction, so an error thrown
 * by the helper undoes that call's changes. Whole-row inserts and updates use two adapters built
 * once in the constructor; they share one 28-column binding order and the two converter fields.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import kotlin.jvm.functions.Function1;

import androidx.room.util.SQLiteConnectionUtil;

/**
 * Holds one database handle, two statement adapters and two converters, all set at construction
 * and never reassigned, so one instance can serve every call.
 */
public final class ProxyGroup_Dao_Impl implements ProxyGroup.Dao {
    /**
     * Database every call goes through; performBlocking takes connections from it and applies the
     * read-only and transaction flags each method passes.
     */
    private final RoomDatabase __db;
    /**
     * Builds and binds the full-row INSERT used by both insert overloads; its bind positions must
     * follow the column list in its SQL text.
     */
    private final EntityInsertAdapter<ProxyGroup> __insertAdapter;
    /**
     * Builds and binds the full-row UPDATE used by update; it binds the same 28 columns as the
     * insert adapter and adds the id once more for the WHERE clause.
     */
    private final EntityDeleteOrUpdateAdapter<ProxyGroup> __updateAdapter;
    /**
     * Turns a SubscriptionOptions value into text for `sub_options_json` and back; one instance is
     * reused by both adapters and both row readers.
     */
    private final SubscriptionOptions.Converter __subscriptionOptions_Converter = new SubscriptionOptions.Converter();
    /**
     * Turns a SubUserInfo value into text for `sub_metadata_json` and back, shared in the same way
     * as the options converter.
     */
    private final SubUserInfo.Converter __subUserInfo_Converter = new SubUserInfo.Converter();

    /**
     * Reports no converter classes to be supplied from outside, since both converters used here
     * are created in place by their field initializers.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Only builds the adapters; no statement is prepared and the database is not touched until one
     * of the methods below runs.
     */
    public ProxyGroup_Dao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The insert adapter's SQL and its bind method must stay in step: placeholder n in the
        // VALUES list is filled by bind position n.
        this.__insertAdapter = new EntityInsertAdapter<ProxyGroup>() {
            @Override // androidx.room.EntityInsertAdapter
            public String createQuery() {
                // nullif(?, 0) turns a bound id of 0 into NULL, so the database assigns the key;
                // any other id is written as given. OR ABORT makes a conflicting row fail the
                // statement, for example when that id already exists. Example: an entity with id 0
                // gets a fresh id, while one with id 12 is stored under 12.
                return "INSERT OR ABORT INTO `groups` (`id`,`archive`,`skip_auto_update`,`name`,`url`,`info`,`sub_last_update`,`front_proxy_id`,`landing_proxy_id`,`column_width_json`,`scroll_last_profile`,`auto_clear_unavailable`,`test_sort_by`,`traffic_sort_by`,`test_items_to_show`,`type_sort_by`,`sub_options_json`,`sub_metadata_json`,`sort_method`,`sort_descending`,`display_order`,`route_id`,`import_sub_route`,`pinned_json`,`show_services`,`endpoint_json`,`visible_columns`,`custom_order_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            public void bind(SQLiteStatement statement, ProxyGroup entity) {
                // Positions 1 to 28 follow the column order in createQuery. A new column must be
                // added at the same position here, in the update adapter and in both row readers.
                statement.bindLong(1, entity.getId());
                // Booleans are stored as 1 or 0. The readers below turn any nonzero value back
                // into true.
                statement.bindLong(2, entity.getArchive() ? 1L : 0L);
                statement.bindLong(3, entity.getSkipAutoUpdate() ? 1L : 0L);
                statement.bindText(4, entity.getName());
                statement.bindText(5, entity.getUrl());
                statement.bindText(6, entity.getInfo());
                statement.bindLong(7, entity.getSubLastUpdate());
                statement.bindLong(8, entity.getFrontProxyId());
                statement.bindLong(9, entity.getLandingProxyId());
                statement.bindText(10, entity.getColumnWidthJson());
                statement.bindLong(11, entity.getScrollLastProfile());
                statement.bindLong(12, entity.getAutoClearUnavailable() ? 1L : 0L);
                statement.bindLong(13, entity.getTestSortBy());
                statement.bindLong(14, entity.getTrafficSortBy());
                statement.bindLong(15, entity.getTestItemsToShow());
                statement.bindLong(16, entity.getTypeSortBy());
                // The converter's text output fills position 17; the options object itself is
                // never stored, only its text form.
                statement.bindText(17, ProxyGroup_Dao_Impl.this.__subscriptionOptions_Converter.toColumn(entity.getSubOptions()));
                // Same scheme for the subscription metadata, which goes into position 18.
                statement.bindText(18, ProxyGroup_Dao_Impl.this.__subUserInfo_Converter.toColumn(entity.getSubMetadata()));
                statement.bindLong(19, entity.getSortMethod());
                statement.bindLong(20, entity.getSortDescending() ? 1L : 0L);
                statement.bindLong(21, entity.getDisplayOrder());
                statement.bindLong(22, entity.getRouteId());
                statement.bindLong(23, entity.getImportSubRoute() ? 1L : 0L);
                statement.bindText(24, entity.getPinnedJson());
                statement.bindLong(25, entity.getShowServices() ? 1L : 0L);
                statement.bindText(26, entity.getEndpointJson());
                statement.bindLong(27, entity.getVisibleColumns());
                statement.bindText(28, entity.getCustomOrderJson());
            }
        };
        // The update adapter mirrors the insert bindings and adds a 29th value, the id, to pick
        // the row to change.
        this.__updateAdapter = new EntityDeleteOrUpdateAdapter<ProxyGroup>() {
            @Override // androidx.room.EntityDeleteOrUpdateAdapter
            public String createQuery() {
                // The SET list also rewrites `id`, but position 1 and the WHERE placeholder
                // receive the same entity id, so the key never changes. OR ABORT fails the
                // statement on a constraint conflict instead of skipping the row.
                return "UPDATE OR ABORT `groups` SET `id` = ?,`archive` = ?,`skip_auto_update` = ?,`name` = ?,`url` = ?,`info` = ?,`sub_last_update` = ?,`front_proxy_id` = ?,`landing_proxy_id` = ?,`column_width_json` = ?,`scroll_last_profile` = ?,`auto_clear_unavailable` = ?,`test_sort_by` = ?,`traffic_sort_by` = ?,`test_items_to_show` = ?,`type_sort_by` = ?,`sub_options_json` = ?,`sub_metadata_json` = ?,`sort_method` = ?,`sort_descending` = ?,`display_order` = ?,`route_id` = ?,`import_sub_route` = ?,`pinned_json` = ?,`show_services` = ?,`endpoint_json` = ?,`visible_columns` = ?,`custom_order_json` = ? WHERE `id` = ?";
            }

            @Override // androidx.room.EntityDeleteOrUpdateAdapter
            public void bind(SQLiteStatement statement, ProxyGroup entity) {
                // Positions 1 to 28 must match the insert adapter exactly, so a row written by
                // insert and later by update keeps every column aligned.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getArchive() ? 1L : 0L);
                statement.bindLong(3, entity.getSkipAutoUpdate() ? 1L : 0L);
                statement.bindText(4, entity.getName());
                statement.bindText(5, entity.getUrl());
                statement.bindText(6, entity.getInfo());
                statement.bindLong(7, entity.getSubLastUpdate());
                statement.bindLong(8, entity.getFrontProxyId());
                statement.bindLong(9, entity.getLandingProxyId());
                statement.bindText(10, entity.getColumnWidthJson());
                statement.bindLong(11, entity.getScrollLastProfile());
                statement.bindLong(12, entity.getAutoClearUnavailable() ? 1L : 0L);
                statement.bindLong(13, entity.getTestSortBy());
                statement.bindLong(14, entity.getTrafficSortBy());
                statement.bindLong(15, entity.getTestItemsToShow());
                statement.bindLong(16, entity.getTypeSortBy());
                // The same converter instances as in the insert adapter, so text written by update
                // reads back identically.
                statement.bindText(17, ProxyGroup_Dao_Impl.this.__subscriptionOptions_Converter.toColumn(entity.getSubOptions()));
                statement.bindText(18, ProxyGroup_Dao_Impl.this.__subUserInfo_Converter.toColumn(entity.getSubMetadata()));
                statement.bindLong(19, entity.getSortMethod());
                statement.bindLong(20, entity.getSortDescending() ? 1L : 0L);
                statement.bindLong(21, entity.getDisplayOrder());
                statement.bindLong(22, entity.getRouteId());
                statement.bindLong(23, entity.getImportSubRoute() ? 1L : 0L);
                statement.bindText(24, entity.getPinnedJson());
                statement.bindLong(25, entity.getShowServices() ? 1L : 0L);
                statement.bindText(26, entity.getEndpointJson());
                statement.bindLong(27, entity.getVisibleColumns());
                statement.bindText(28, entity.getCustomOrderJson());
                // Position 29 fills `WHERE id = ?`. An entity whose id has no row changes nothing,
                // and update then returns 0.
                statement.bindLong(29, entity.getId());
            }
        };
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public long insert(final ProxyGroup group) {
        // Flags false, true select a writable connection inside a transaction. The callback's
        // boxed Long is unboxed into the returned row id.
        return ((Long) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                // The anonymous callback only casts the connection Room supplies and hands it,
                // with this dao and the captured argument, to the static helper.
                return ProxyGroup_Dao_Impl.lambda$insert$0(ProxyGroup_Dao_Impl.this, group, (SQLiteConnection) connection);
            }
        })).longValue();
    }

    static Long lambda$insert$0(ProxyGroup_Dao_Impl dao, ProxyGroup proxyGroup, SQLiteConnection _connection) {
        // insertAndReturnId binds the entity, runs the INSERT and returns the new row's id. For an
        // entity with id 0 this is the id the database just assigned.
        return dao.__insertAdapter.insertAndReturnId(_connection, proxyGroup);
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int update(final ProxyGroup group) {
        // Returns the number of rows the UPDATE changed: 1 when a row with the entity's id exists,
        // 0 when none does.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$update$1(ProxyGroup_Dao_Impl.this, group, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$update$1(ProxyGroup_Dao_Impl dao, ProxyGroup proxyGroup, SQLiteConnection _connection) {
        // handle binds the entity through the update adapter, runs the statement and reports the
        // changed-row count.
        return dao.__updateAdapter.handle(_connection, proxyGroup);
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public void insert(final List<ProxyGroup> groups) {
        // The whole list is written inside one transaction, so if one element fails with OR ABORT,
        // the rows inserted before it in the same call are rolled back too.
        DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$insert$2(ProxyGroup_Dao_Impl.this, groups, (SQLiteConnection) connection);
            }
        });
    }

    static Object lambda$insert$2(ProxyGroup_Dao_Impl dao, List<ProxyGroup> list, SQLiteConnection _connection) {
        // insert binds and runs the INSERT for each element in list order; an empty list runs
        // nothing and commits an empty transaction.
        dao.__insertAdapter.insert(_connection, list);
        // The callback must return an Object, so it returns null; the caller ignores the result.
        return null;
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public List<Long> allIds() {
        // Flags true, false select a read-only connection with no transaction, as for every
        // query-only method here.
        return (List) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$allIds$3((SQLiteConnection) connection);
            }
        });
    }

    static List lambda$allIds$3(SQLiteConnection _connection) {
        // Ordered by `display_order`, with `id` breaking ties. Example: rows (id 7, order 1), (id
        // 3, order 1) and (id 4, order 2) give [3, 7, 4].
        SQLiteStatement _stmt = _connection.prepare("SELECT `id` FROM `groups` ORDER BY `display_order`, `id`");
        try {
            List<Long> _result = new ArrayList<>();
            while (_stmt.step()) {
                // Column 0 is the only selected column, `id`, so no name lookup is needed.
                _result.add(Long.valueOf(_stmt.getLong(0)));
            }
            return _result;
        } finally {
            // The finally block closes the statement on both normal return and error, so a failed
            // step does not leave the prepared statement open.
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public List<ProxyGroup> allGroups() {
        return (List) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$allGroups$4(ProxyGroup_Dao_Impl.this, (SQLiteConnection) connection);
            }
        });
    }

    static List lambda$allGroups$4(ProxyGroup_Dao_Impl dao, SQLiteConnection _connection) {
        // Uses the same ORDER BY as allIds, so with no write between the two calls,
        // allGroups().get(i) has id allIds().get(i).
        SQLiteStatement _stmt = _connection.prepare("SELECT * FROM `groups` ORDER BY `display_order`, `id`");
        try {
            // Each column index is looked up by name once, before the loop. getColumnIndexOrThrow
            // throws when a name is absent from the result, so a table without one of these
            // columns fails here instead of reading the wrong column.
            int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexOfArchive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archive");
            int _columnIndexOfSkipAutoUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "skip_auto_update");
            int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
            int _columnIndexOfInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "info");
            int _columnIndexOfSubLastUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sub_last_update");
            int _columnIndexOfFrontProxyId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "front_proxy_id");
            int _columnIndexOfLandingProxyId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "landing_proxy_id");
            int _columnIndexOfColumnWidthJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "column_width_json");
            int _columnIndexOfScrollLastProfile = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scroll_last_profile");
            int _columnIndexOfAutoClearUnavailable = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "auto_clear_unavailable");
            int _columnIndexOfTestSortBy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_sort_by");
            int _columnIndexOfTrafficSortBy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_sort_by");
            int _columnIndexOfTestItemsToShow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_items_to_show");
            int _columnIndexOfTypeSortBy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type_sort_by");
            int _columnIndexOfSubOptionsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sub_options_json");
            int _columnIndexOfSubMetadataJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sub_metadata_json");
            int _columnIndexOfSortMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_method");
            int _columnIndexOfSortDescending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_descending");
            int _columnIndexOfDisplayOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_order");
            int _columnIndexOfRouteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "route_id");
            int _columnIndexOfImportSubRoute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "import_sub_route");
            int _columnIndexOfPinnedJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned_json");
            int _columnIndexOfShowServices = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_services");
            int _columnIndexOfEndpointJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint_json");
            int _columnIndexOfVisibleColumns = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "visible_columns");
            int _columnIndexOfCustomOrderJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "custom_order_json");
            List<ProxyGroup> _result = new ArrayList<>();
            // Builds one ProxyGroup per row in query order; an empty table yields an empty list,
            // not null.
            while (_stmt.step()) {
                long _tmpId = _stmt.getLong(_columnIndexOfId);
                // Any nonzero stored value reads as true, matching the 1/0 written by the
                // adapters.
                boolean _tmpArchive = ((int) _stmt.getLong(_columnIndexOfArchive)) != 0;
                boolean _tmpSkipAutoUpdate = ((int) _stmt.getLong(_columnIndexOfSkipAutoUpdate)) != 0;
                // getText returns the column's text as stored; these text columns go straight into
                // the constructor without conversion.
                String _tmpName = _stmt.getText(_columnIndexOfName);
                String _tmpUrl = _stmt.getText(_columnIndexOfUrl);
                String _tmpInfo = _stmt.getText(_columnIndexOfInfo);
                long _tmpSubLastUpdate = _stmt.getLong(_columnIndexOfSubLastUpdate);
                long _tmpFrontProxyId = _stmt.getLong(_columnIndexOfFrontProxyId);
                long _tmpLandingProxyId = _stmt.getLong(_columnIndexOfLandingProxyId);
                String _tmpColumnWidthJson = _stmt.getText(_columnIndexOfColumnWidthJson);
                // Integer columns mapped to int fields are read as long and narrowed with a cast.
                int _tmpScrollLastProfile = (int) _stmt.getLong(_columnIndexOfScrollLastProfile);
                boolean _tmpAutoClearUnavailable = ((int) _stmt.getLong(_columnIndexOfAutoClearUnavailable)) != 0;
                int _tmpTestSortBy = (int) _stmt.getLong(_columnIndexOfTestSortBy);
                int _tmpTrafficSortBy = (int) _stmt.getLong(_columnIndexOfTrafficSortBy);
                int _tmpTestItemsToShow = (int) _stmt.getLong(_columnIndexOfTestItemsToShow);
                int _tmpTypeSortBy = (int) _stmt.getLong(_columnIndexOfTypeSortBy);
                String _tmp = _stmt.getText(_columnIndexOfSubOptionsJson);
                // The stored options text is decoded before the constructor call, so the
                // ProxyGroup receives the object and not the text.
                SubscriptionOptions _tmpSubOptions = dao.__subscriptionOptions_Converter.fromColumn(_tmp);
                String _tmp_1 = _stmt.getText(_columnIndexOfSubMetadataJson);
                SubUserInfo _tmpSubMetadata = dao.__subUserInfo_Converter.fromColumn(_tmp_1);
                int _tmpSortMethod = (int) _stmt.getLong(_columnIndexOfSortMethod);
                boolean _tmpSortDescending = ((int) _stmt.getLong(_columnIndexOfSortDescending)) != 0;
                long _tmpDisplayOrder = _stmt.getLong(_columnIndexOfDisplayOrder);
                long _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId);
                boolean _tmpImportSubRoute = ((int) _stmt.getLong(_columnIndexOfImportSubRoute)) != 0;
                String _tmpPinnedJson = _stmt.getText(_columnIndexOfPinnedJson);
                boolean _tmpShowServices = ((int) _stmt.getLong(_columnIndexOfShowServices)) != 0;
                String _tmpEndpointJson = _stmt.getText(_columnIndexOfEndpointJson);
                int _tmpVisibleColumns = (int) _stmt.getLong(_columnIndexOfVisibleColumns);
                String _tmpCustomOrderJson = _stmt.getText(_columnIndexOfCustomOrderJson);
                // The constructor arguments follow the same 28-column order as the adapters.
                // Reordering fields in ProxyGroup means changing this call and the one in getById.
                _result.add(new ProxyGroup(_tmpId, _tmpArchive, _tmpSkipAutoUpdate, _tmpName, _tmpUrl, _tmpInfo, _tmpSubLastUpdate, _tmpFrontProxyId, _tmpLandingProxyId, _tmpColumnWidthJson, _tmpScrollLastProfile, _tmpAutoClearUnavailable, _tmpTestSortBy, _tmpTrafficSortBy, _tmpTestItemsToShow, _tmpTypeSortBy, _tmpSubOptions, _tmpSubMetadata, _tmpSortMethod, _tmpSortDescending, _tmpDisplayOrder, _tmpRouteId, _tmpImportSubRoute, _tmpPinnedJson, _tmpShowServices, _tmpEndpointJson, _tmpVisibleColumns, _tmpCustomOrderJson));
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public ProxyGroup getById(final long groupId) {
        // Returns null, not an exception, when no row has the id, so callers must handle a missing
        // group.
        return (ProxyGroup) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$getById$5(ProxyGroup_Dao_Impl.this, groupId, (SQLiteConnection) connection);
            }
        });
    }

    static ProxyGroup lambda$getById$5(ProxyGroup_Dao_Impl dao, long groupId, SQLiteConnection _connection) {
        // Reads every column of the rows whose `id` equals the argument; only the first matching
        // row is used below.
        SQLiteStatement _stmt = _connection.prepare("SELECT * FROM `groups` WHERE `id` = ?");
        try {
            ProxyGroup _result;
            // The id is bound before the column lookups and the step, so the query runs with the
            // requested id.
            _stmt.bindLong(1, groupId);
            int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexOfArchive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "archive");
            int _columnIndexOfSkipAutoUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "skip_auto_update");
            int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
            int _columnIndexOfUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
            int _columnIndexOfInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "info");
            int _columnIndexOfSubLastUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sub_last_update");
            int _columnIndexOfFrontProxyId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "front_proxy_id");
            int _columnIndexOfLandingProxyId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "landing_proxy_id");
            int _columnIndexOfColumnWidthJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "column_width_json");
            int _columnIndexOfScrollLastProfile = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scroll_last_profile");
            int _columnIndexOfAutoClearUnavailable = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "auto_clear_unavailable");
            int _columnIndexOfTestSortBy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_sort_by");
            int _columnIndexOfTrafficSortBy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "traffic_sort_by");
            int _columnIndexOfTestItemsToShow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "test_items_to_show");
            int _columnIndexOfTypeSortBy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type_sort_by");
            int _columnIndexOfSubOptionsJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sub_options_json");
            int _columnIndexOfSubMetadataJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sub_metadata_json");
            int _columnIndexOfSortMethod = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_method");
            int _columnIndexOfSortDescending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sort_descending");
            int _columnIndexOfDisplayOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_order");
            int _columnIndexOfRouteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "route_id");
            int _columnIndexOfImportSubRoute = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "import_sub_route");
            int _columnIndexOfPinnedJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pinned_json");
            int _columnIndexOfShowServices = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_services");
            int _columnIndexOfEndpointJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint_json");
            int _columnIndexOfVisibleColumns = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "visible_columns");
            int _columnIndexOfCustomOrderJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "custom_order_json");
            // A single step: if it finds a row, that row becomes the result; otherwise the else
            // branch leaves the result null.
            if (_stmt.step()) {
                long _tmpId = _stmt.getLong(_columnIndexOfId);
                boolean _tmpArchive = ((int) _stmt.getLong(_columnIndexOfArchive)) != 0;
                boolean _tmpSkipAutoUpdate = ((int) _stmt.getLong(_columnIndexOfSkipAutoUpdate)) != 0;
                String _tmpName = _stmt.getText(_columnIndexOfName);
                String _tmpUrl = _stmt.getText(_columnIndexOfUrl);
                String _tmpInfo = _stmt.getText(_columnIndexOfInfo);
                long _tmpSubLastUpdate = _stmt.getLong(_columnIndexOfSubLastUpdate);
                long _tmpFrontProxyId = _stmt.getLong(_columnIndexOfFrontProxyId);
                long _tmpLandingProxyId = _stmt.getLong(_columnIndexOfLandingProxyId);
                String _tmpColumnWidthJson = _stmt.getText(_columnIndexOfColumnWidthJson);
                int _tmpScrollLastProfile = (int) _stmt.getLong(_columnIndexOfScrollLastProfile);
                boolean _tmpAutoClearUnavailable = ((int) _stmt.getLong(_columnIndexOfAutoClearUnavailable)) != 0;
                int _tmpTestSortBy = (int) _stmt.getLong(_columnIndexOfTestSortBy);
                int _tmpTrafficSortBy = (int) _stmt.getLong(_columnIndexOfTrafficSortBy);
                int _tmpTestItemsToShow = (int) _stmt.getLong(_columnIndexOfTestItemsToShow);
                int _tmpTypeSortBy = (int) _stmt.getLong(_columnIndexOfTypeSortBy);
                String _tmp = _stmt.getText(_columnIndexOfSubOptionsJson);
                // Decoded with the same converters as allGroups, so both readers give equal
                // objects for the same row.
                SubscriptionOptions _tmpSubOptions = dao.__subscriptionOptions_Converter.fromColumn(_tmp);
                String _tmp_1 = _stmt.getText(_columnIndexOfSubMetadataJson);
                SubUserInfo _tmpSubMetadata = dao.__subUserInfo_Converter.fromColumn(_tmp_1);
                int _tmpSortMethod = (int) _stmt.getLong(_columnIndexOfSortMethod);
                boolean _tmpSortDescending = ((int) _stmt.getLong(_columnIndexOfSortDescending)) != 0;
                long _tmpDisplayOrder = _stmt.getLong(_columnIndexOfDisplayOrder);
                long _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId);
                boolean _tmpImportSubRoute = ((int) _stmt.getLong(_columnIndexOfImportSubRoute)) != 0;
                String _tmpPinnedJson = _stmt.getText(_columnIndexOfPinnedJson);
                boolean _tmpShowServices = ((int) _stmt.getLong(_columnIndexOfShowServices)) != 0;
                String _tmpEndpointJson = _stmt.getText(_columnIndexOfEndpointJson);
                int _tmpVisibleColumns = (int) _stmt.getLong(_columnIndexOfVisibleColumns);
                String _tmpCustomOrderJson = _stmt.getText(_columnIndexOfCustomOrderJson);
                // The row maps to ProxyGroup in the same argument order as allGroups.
                _result = new ProxyGroup(_tmpId, _tmpArchive, _tmpSkipAutoUpdate, _tmpName, _tmpUrl, _tmpInfo, _tmpSubLastUpdate, _tmpFrontProxyId, _tmpLandingProxyId, _tmpColumnWidthJson, _tmpScrollLastProfile, _tmpAutoClearUnavailable, _tmpTestSortBy, _tmpTrafficSortBy, _tmpTestItemsToShow, _tmpTypeSortBy, _tmpSubOptions, _tmpSubMetadata, _tmpSortMethod, _tmpSortDescending, _tmpDisplayOrder, _tmpRouteId, _tmpImportSubRoute, _tmpPinnedJson, _tmpShowServices, _tmpEndpointJson, _tmpVisibleColumns, _tmpCustomOrderJson);
            } else {
                // No row matched the id, so null is returned after the finally block closes the
                // statement.
                _result = null;
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public List<Long> idsWithPins() {
        // Read-only query that returns the ids of groups whose pinned list is not the literal text
        // '[]'.
        return (List) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$idsWithPins$6((SQLiteConnection) connection);
            }
        });
    }

    static List lambda$idsWithPins$6(SQLiteConnection _connection) {
        // Rows storing exactly '[]' are excluded, and so are rows where `pinned_json` is NULL,
        // because a comparison with NULL is never true in SQL. There is no ORDER BY, so the id
        // order is whatever the database returns.
        SQLiteStatement _stmt = _connection.prepare("SELECT `id` FROM `groups` WHERE `pinned_json` != '[]'");
        try {
            List<Long> _result = new ArrayList<>();
            while (_stmt.step()) {
                _result.add(Long.valueOf(_stmt.getLong(0)));
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int deleteById(final long groupId) {
        // Runs in a writable transaction and returns how many rows the DELETE removed.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$deleteById$7(groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$deleteById$7(long groupId, SQLiteConnection _connection) {
        // Only the row with the matching id is removed; other tables are not touched by this
        // statement.
        SQLiteStatement _stmt = _connection.prepare("DELETE FROM `groups` WHERE `id` = ?");
        try {
            _stmt.bindLong(1, groupId);
            // A DELETE produces no result rows, so step's return value is ignored.
            _stmt.step();
            // getTotalChangedRows reads the change count of the latest statement on this
            // connection, so it must run right after step. The result is 0 when no group had this
            // id.
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public void reset() {
        // Writable transaction that empties the table; nothing is returned.
        DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$reset$8((SQLiteConnection) connection);
            }
        });
    }

    static Object lambda$reset$8(SQLiteConnection _connection) {
        // Without a WHERE clause, every group row is deleted.
        SQLiteStatement _stmt = _connection.prepare("DELETE FROM `groups`");
        try {
            _stmt.step();
            // The statement is closed on the success path here and on the error path below, which
            // has the same effect as a finally block.
            _stmt.close();
            return null;
        } catch (Throwable error) {
            _stmt.close();
            // The error is rethrown after closing, so performBlocking sees the failure and the
            // transaction does not commit.
            throw error;
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public long count() {
        // Read-only count of all groups, unboxed from the Long the callback returns.
        return ((Long) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$count$9((SQLiteConnection) connection);
            }
        })).longValue();
    }

    static Long lambda$count$9(SQLiteConnection _connection) {
        // COUNT(*) always yields exactly one row, 0 for an empty table.
        SQLiteStatement _stmt = _connection.prepare("SELECT COUNT(*) FROM `groups`");
        try {
            if (_stmt.step()) {
                return Long.valueOf(_stmt.getLong(0));
            }
            // Reached only if step finds no row, which the aggregate query never produces.
            return 0L;
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public long nextDisplayOrder() {
        // Returns a display order one past the largest stored value, for placing a new group last.
        return ((Long) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$nextDisplayOrder$10((SQLiteConnection) connection);
            }
        })).longValue();
    }

    static Long lambda$nextDisplayOrder$10(SQLiteConnection _connection) {
        // COALESCE covers the empty table, where MAX returns NULL. Example: stored orders 1, 4 and
        // 5 give 6, and an empty table gives 0 + 1 = 1.
        SQLiteStatement _stmt = _connection.prepare("SELECT COALESCE(MAX(`display_order`), 0) + 1 FROM `groups`");
        try {
            if (_stmt.step()) {
                return Long.valueOf(_stmt.getLong(0));
            }
            // The aggregate always yields a row, so this 0 is returned only if step finds none.
            return 0L;
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public void setDisplayOrder(final long groupId, final long displayOrder) {
        // Writable transaction that sets one group's order and reports nothing back.
        DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$setDisplayOrder$11(displayOrder, groupId, (SQLiteConnection) connection);
            }
        });
    }

    static Object lambda$setDisplayOrder$11(long displayOrder, long groupId, SQLiteConnection _connection) {
        // An id with no row changes nothing and raises no error, since the method returns no
        // count.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `display_order` = ? WHERE `id` = ?");
        try {
            // The displayOrder argument fills the SET placeholder and groupId the WHERE
            // placeholder, which is why the helper takes them in that order.
            _stmt.bindLong(1, displayOrder);
            _stmt.bindLong(2, groupId);
            _stmt.step();
            _stmt.close();
            return null;
        } catch (Throwable error) {
            _stmt.close();
            throw error;
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public String pinnedJson(final long groupId) {
        // Read-only lookup of one group's pinned-list text.
        return (String) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$pinnedJson$12(groupId, (SQLiteConnection) connection);
            }
        });
    }

    static String lambda$pinnedJson$12(long groupId, SQLiteConnection _connection) {
        // Only the `pinned_json` column of the matching row is read.
        SQLiteStatement _stmt = _connection.prepare("SELECT `pinned_json` FROM `groups` WHERE `id` = ?");
        try {
            _stmt.bindLong(1, groupId);
            String _result = null;
            // Both a missing group and a NULL column give null, so the caller cannot tell the two
            // apart from the result alone.
            if (_stmt.step() && !_stmt.isNull(0)) {
                _result = _stmt.getText(0);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int setPinnedJson(final long groupId, final String json) {
        // Returns 1 when the stored text changed and 0 otherwise, in a writable transaction.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$setPinnedJson$13(json, groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$setPinnedJson$13(String json, long groupId, SQLiteConnection _connection) {
        // The extra `pinned_json != ?` skips rows that already hold the same text. Example: stored
        // '[1]' and json '[1]' changes nothing and returns 0, while json '[1,2]' changes one row
        // and returns 1.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `pinned_json` = ? WHERE `id` = ? AND `pinned_json` != ?");
        try {
            _stmt.bindText(1, json);
            _stmt.bindLong(2, groupId);
            // The same text is bound twice: once as the new value and once for the inequality
            // guard.
            _stmt.bindText(3, json);
            _stmt.step();
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int setSubscriptionInfo(final long groupId, final long lastUpdate, final String metadataJson) {
        // Writes a subscription's update time and metadata together in one statement, so the two
        // cannot be stored apart.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$setSubscriptionInfo$14(lastUpdate, metadataJson, groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$setSubscriptionInfo$14(long lastUpdate, String metadataJson, long groupId, SQLiteConnection _connection) {
        // Each call also resets `info` to the empty string, next to the new timestamp and metadata
        // text.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `sub_last_update` = ?, `info` = '', `sub_metadata_json` = ? WHERE `id` = ?");
        try {
            _stmt.bindLong(1, lastUpdate);
            _stmt.bindText(2, metadataJson);
            _stmt.bindLong(3, groupId);
            _stmt.step();
            // Returns 1 when the group exists and 0 for an unknown id. There is no equality guard,
            // so rewriting identical values still counts as one change.
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int setSubscriptionMetadata(final long groupId, final String metadataJson) {
        // Same as setSubscriptionInfo but leaves `sub_last_update` as it was.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$setSubscriptionMetadata$15(metadataJson, groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$setSubscriptionMetadata$15(String metadataJson, long groupId, SQLiteConnection _connection) {
        // Also clears `info` to the empty string while storing the new metadata text.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `info` = '', `sub_metadata_json` = ? WHERE `id` = ?");
        try {
            _stmt.bindText(1, metadataJson);
            _stmt.bindLong(2, groupId);
            _stmt.step();
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int setRouteId(final long groupId, final long routeId) {
        // Writes one group's route id and returns the changed-row count.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$setRouteId$16(routeId, groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$setRouteId$16(long routeId, long groupId, SQLiteConnection _connection) {
        // No guard against an unchanged value, so an existing group always reports 1.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `route_id` = ? WHERE `id` = ?");
        try {
            _stmt.bindLong(1, routeId);
            _stmt.bindLong(2, groupId);
            _stmt.step();
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int stopRouteImport(final long groupId) {
        // Turns off `import_sub_route` for one group.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$stopRouteImport$17(groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$stopRouteImport$17(long groupId, SQLiteConnection _connection) {
        // Writes 0, the stored form of false. An existing group reports 1 even if the flag was
        // already 0, since the WHERE clause checks only the id.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `import_sub_route` = 0 WHERE `id` = ?");
        try {
            _stmt.bindLong(1, groupId);
            _stmt.step();
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public String getCustomOrderJson(final long groupId) {
        // Read-only lookup of one group's custom-order text, with the same null rules as
        // pinnedJson.
        return (String) DBUtil.performBlocking(this.__db, true, false, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$getCustomOrderJson$18(groupId, (SQLiteConnection) connection);
            }
        });
    }

    static String lambda$getCustomOrderJson$18(long groupId, SQLiteConnection _connection) {
        // Only `custom_order_json` is selected for the matching id.
        SQLiteStatement _stmt = _connection.prepare("SELECT `custom_order_json` FROM `groups` WHERE `id` = ?");
        try {
            _stmt.bindLong(1, groupId);
            String _result = null;
            // A missing row or a NULL column both give null.
            if (_stmt.step() && !_stmt.isNull(0)) {
                _result = _stmt.getText(0);
            }
            return _result;
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int setCustomOrderJson(final long groupId, final String json) {
        // Returns 1 only when the stored custom order actually changed.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$setCustomOrderJson$19(json, groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$setCustomOrderJson$19(String json, long groupId, SQLiteConnection _connection) {
        // The inequality guard works like the one in setPinnedJson: storing text equal to the
        // current value changes no row and returns 0.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `custom_order_json` = ? WHERE `id` = ? AND `custom_order_json` != ?");
        try {
            _stmt.bindText(1, json);
            _stmt.bindLong(2, groupId);
            _stmt.bindText(3, json);
            _stmt.step();
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int setSort(final long groupId, final int method, final boolean descending) {
        // Stores the sort method and direction together and reports whether either one changed.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$setSort$20(method, descending, groupId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$setSort$20(int method, boolean descending, long groupId, SQLiteConnection _connection) {
        // The row updates only if at least one of the two values differs. Example: stored (2, 1)
        // with method 2 and descending true returns 0, while method 3 or descending false returns
        // 1.
        SQLiteStatement _stmt = _connection.prepare("UPDATE `groups` SET `sort_method` = ?, `sort_descending` = ? WHERE `id` = ? AND (`sort_method` != ? OR `sort_descending` != ?)");
        try {
            _stmt.bindLong(1, method);
            // The flag is bound as 1 or 0, the same form the adapters store, so the comparison at
            // position 5 matches stored values.
            _stmt.bindLong(2, descending ? 1L : 0L);
            _stmt.bindLong(3, groupId);
            _stmt.bindLong(4, method);
            _stmt.bindLong(5, descending ? 1L : 0L);
            _stmt.step();
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public void insertDefaultIfEmpty(final String mainDefaultName) {
        // Writable transaction that adds a starting group only when the table has no rows.
        DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$insertDefaultIfEmpty$21(mainDefaultName, (SQLiteConnection) connection);
            }
        });
    }

    static Object lambda$insertDefaultIfEmpty$21(String name, SQLiteConnection _connection) {
        // INSERT ... SELECT with NOT EXISTS inserts one row only when `groups` is empty; otherwise
        // the SELECT yields nothing and no row is inserted. The row gets the given name, display
        // order 1 and test_items_to_show 1, and the unlisted columns take their column defaults.
        SQLiteStatement _stmt = _connection.prepare("INSERT INTO `groups` (`name`, `display_order`, `test_items_to_show`) SELECT ?, 1, 1 WHERE NOT EXISTS (SELECT 1 FROM `groups`)");
        try {
            _stmt.bindText(1, name);
            _stmt.step();
            // Both the success path and the error path close the statement; the error is rethrown
            // so the transaction rolls back.
            _stmt.close();
            return null;
        } catch (Throwable error) {
            _stmt.close();
            throw error;
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int clearFrontProxy(final long groupId, final long proxyId) {
        // Resets a group's front proxy only when it still points at the given proxy.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$clearFrontProxy$24(groupId, proxyId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$clearFrontProxy$24(long groupId, long proxyId, SQLiteConnection _connection) {
        // Writes -1 only when the row's `front_proxy_id` equals proxyId. Example: group 5 with
        // front proxy 9 gives 1 for clearFrontProxy(5, 9) and 0 for clearFrontProxy(5, 8), leaving
        // 9 in place.
        String _sql = "UPDATE `groups` SET `front_proxy_id` = -1 WHERE `id` = ? AND `front_proxy_id` = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            _stmt.bindLong(1, groupId);
            _stmt.bindLong(2, proxyId);
            _stmt.step();
            // The count is taken right after the single step, so it reflects only this UPDATE.
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }

    @Override // io.nekohasekai.sagernet.database.ProxyGroup.Dao
    public int clearLandingProxy(final long groupId, final long proxyId) {
        // Same conditional reset as clearFrontProxy, applied to the landing proxy column.
        return ((Integer) DBUtil.performBlocking(this.__db, false, true, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object connection) {
                return ProxyGroup_Dao_Impl.lambda$clearLandingProxy$25(groupId, proxyId, (SQLiteConnection) connection);
            }
        })).intValue();
    }

    static Integer lambda$clearLandingProxy$25(long groupId, long proxyId, SQLiteConnection _connection) {
        // Writes -1 only when `landing_proxy_id` still equals proxyId, so a group already moved to
        // another proxy is left alone and the method returns 0.
        String _sql = "UPDATE `groups` SET `landing_proxy_id` = -1 WHERE `id` = ? AND `landing_proxy_id` = ?";
        SQLiteStatement _stmt = _connection.prepare(_sql);
        try {
            _stmt.bindLong(1, groupId);
            _stmt.bindLong(2, proxyId);
            _stmt.step();
            // Returns 1 when the reset happened and 0 when the group is missing or points
            // elsewhere.
            return Integer.valueOf(SQLiteConnectionUtil.getTotalChangedRows(_connection));
        } finally {
            _stmt.close();
        }
    }
}
