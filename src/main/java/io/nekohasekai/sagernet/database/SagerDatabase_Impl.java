/*
 * Implements the Room database behind this package: it creates, checks and exposes a SQLite schema
 * of nine entity tables (groups, profiles, route_profiles, route_rules, settings, markers,
 * ip_lists, ip_list_entries and ip_scans). On a new file the open delegate creates every table.
 * After migrations it compares each live table with the expected structure and rejects the first
 * one that differs. Every opened connection turns on foreign-key enforcement so the declared
 * cascading deletes take effect. DAO objects are created lazily, once per database instance, and
 * all of them receive this instance.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLiteConnection;

import io.nekohasekai.sagernet.database.preference.SettingEntry;
import io.nekohasekai.sagernet.database.preference.SettingEntry_Dao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.DBUtil;

import androidx.sqlite.SQLite;

/**
 * Room calls the schema hooks and DAO getters of this database. The expected schema built in
 * onValidateSchema must match the DDL in createAllTables column for column, or a database created
 * by this very code fails its own validation. Any change to one side needs the same change on the
 * other.
 */
public final class SagerDatabase_Impl extends SagerDatabase {
    /**
     * These fields cache the DAO instances, one per DAO type, each filled on first request by its
     * getter. They are volatile so that a thread seeing a non-null reference also sees a fully
     * constructed object without taking the lock.
     */
    private volatile ProxyGroup.Dao _proxyGroup;
    private volatile ProxyEntity.Dao _proxyEntity;
    private volatile RouteDao _routeDao;
    private volatile SettingEntry.Dao _settingEntry;
    private volatile MarkerEntity.Dao _markerEntity;
    private volatile IpListDao _ipListDao;
    private volatile IpScanDao _ipScanDao;

    @Override
    public RoomOpenDelegate createOpenDelegate() {
        // Room stores version 22 in the file and compares it with the on-disk version to decide
        // whether migrations must run. The first hash is the schema identity written to
        // room_master_table and checked on every open. The second is an older-format identity that
        // Room also accepts as a match. If a table here changes without a new version and new
        // hashes, existing files fail that identity check.
        return new RoomOpenDelegate(22, "36ec9b7abf859e28c19687635e3707bf", "9b87cdc4d4ca4562c37fa967acce602c") {
            // Room calls this only for a file with no schema yet, and again after dropAllTables
            // during a destructive reset. IF NOT EXISTS keeps each statement harmless when the
            // table is already present. Each parent table is created before the table whose
            // foreign key points at it: groups before profiles, route_profiles before route_rules,
            // ip_lists before ip_list_entries.
            @Override
            public void createAllTables(SQLiteConnection connection) {
                // Every groups column except id is NOT NULL with a default, so an insert that
                // names only some columns still succeeds. Text defaults such as '{}' and '[]' give
                // those JSON columns an empty object or array instead of an empty string. Each
                // default, including -1 and 79, must be repeated exactly as text in the validation
                // map below.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `archive` INTEGER NOT NULL DEFAULT 0, `skip_auto_update` INTEGER NOT NULL DEFAULT 0, `name` TEXT NOT NULL DEFAULT '', `url` TEXT NOT NULL DEFAULT '', `info` TEXT NOT NULL DEFAULT '', `sub_last_update` INTEGER NOT NULL DEFAULT 0, `front_proxy_id` INTEGER NOT NULL DEFAULT -1, `landing_proxy_id` INTEGER NOT NULL DEFAULT -1, `column_width_json` TEXT NOT NULL DEFAULT '', `scroll_last_profile` INTEGER NOT NULL DEFAULT -1, `auto_clear_unavailable` INTEGER NOT NULL DEFAULT 0, `test_sort_by` INTEGER NOT NULL DEFAULT 0, `traffic_sort_by` INTEGER NOT NULL DEFAULT 0, `test_items_to_show` INTEGER NOT NULL DEFAULT 0, `type_sort_by` INTEGER NOT NULL DEFAULT 0, `sub_options_json` TEXT NOT NULL DEFAULT '{}', `sub_metadata_json` TEXT NOT NULL DEFAULT '{}', `sort_method` INTEGER NOT NULL DEFAULT 0, `sort_descending` INTEGER NOT NULL DEFAULT 0, `display_order` INTEGER NOT NULL DEFAULT 0, `route_id` INTEGER NOT NULL DEFAULT -1, `import_sub_route` INTEGER NOT NULL DEFAULT 0, `pinned_json` TEXT NOT NULL DEFAULT '[]', `show_services` INTEGER NOT NULL DEFAULT 1, `endpoint_json` TEXT NOT NULL DEFAULT '{}', `visible_columns` INTEGER NOT NULL DEFAULT 79, `custom_order_json` TEXT NOT NULL DEFAULT '[]')");
                // type and outbound_json are NOT NULL with no default, so every insert must supply
                // them. name, dl_speed, ul_speed, test_country, ip_out and test_error may be NULL.
                // Each profile points at a group through gid, and once foreign keys are on,
                // deleting that group deletes its profiles.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `name` TEXT, `gid` INTEGER NOT NULL DEFAULT 0, `user_order` INTEGER NOT NULL DEFAULT 0, `latency` INTEGER NOT NULL DEFAULT 0, `latency_at` INTEGER NOT NULL DEFAULT 0, `dl_speed` TEXT, `ul_speed` TEXT, `test_country` TEXT, `ip_out` TEXT, `outbound_json` TEXT NOT NULL, `traffic_dl` INTEGER NOT NULL DEFAULT 0, `traffic_up` INTEGER NOT NULL DEFAULT 0, `test_error` TEXT, `service_checks` TEXT NOT NULL DEFAULT '', `endpoint_json` TEXT NOT NULL DEFAULT '{}', FOREIGN KEY(`gid`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The index columns come in the order gid, user_order, id. A query filtered on one
                // gid can therefore read that group's profiles already sorted by user_order, with
                // id breaking ties. The leading gid column also serves the child lookup SQLite
                // makes when a group row is deleted.
                SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_profiles_gid_user_order_id` ON `profiles` (`gid`, `user_order`, `id`)");
                // route_profiles has no foreign keys, and remote_rules is its only nullable
                // column. ID-list columns such as endpoint_profile_ids default to the empty JSON
                // array '[]'.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `route_profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL DEFAULT '', `default_outbound_id` INTEGER NOT NULL DEFAULT -1, `is_remote` INTEGER NOT NULL DEFAULT 0, `remote_url` TEXT NOT NULL DEFAULT '', `auto_update` INTEGER NOT NULL DEFAULT 0, `remote_last_update` INTEGER NOT NULL DEFAULT 0, `is_raw` INTEGER NOT NULL DEFAULT 0, `raw_route` TEXT NOT NULL DEFAULT '', `prevent_modifications` INTEGER NOT NULL DEFAULT 0, `endpoint_profile_ids` TEXT NOT NULL DEFAULT '[]', `inner_hop_endpoint_ids` TEXT NOT NULL DEFAULT '[]', `dns_json` TEXT NOT NULL DEFAULT '', `custom_dns` INTEGER NOT NULL DEFAULT 0, `source_gid` INTEGER NOT NULL DEFAULT -1, `remote_rules` TEXT, `display_order` INTEGER NOT NULL DEFAULT 0)");
                // There is no id column here. The composite key (route_profile_id, rule_order)
                // makes each order position unique within one route profile: two rules of profile
                // 5 cannot both use rule_order 0, but profile 6 may. Rules are deleted with their
                // route profile. outbound_id defaults to -2 and action to 'route', values the
                // validation block repeats.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `route_rules` (`route_profile_id` INTEGER NOT NULL, `rule_order` INTEGER NOT NULL, `name` TEXT NOT NULL DEFAULT '', `type` INTEGER NOT NULL DEFAULT 0, `ip_version` TEXT NOT NULL DEFAULT '', `network` TEXT NOT NULL DEFAULT '', `protocol` TEXT NOT NULL DEFAULT '', `inbound_json` TEXT NOT NULL DEFAULT '[]', `domain_json` TEXT NOT NULL DEFAULT '[]', `domain_suffix_json` TEXT NOT NULL DEFAULT '[]', `domain_keyword_json` TEXT NOT NULL DEFAULT '[]', `domain_regex_json` TEXT NOT NULL DEFAULT '[]', `source_ip_cidr_json` TEXT NOT NULL DEFAULT '[]', `source_ip_is_private` INTEGER NOT NULL DEFAULT 0, `ip_cidr_json` TEXT NOT NULL DEFAULT '[]', `ip_is_private` INTEGER NOT NULL DEFAULT 0, `source_port_json` TEXT NOT NULL DEFAULT '[]', `source_port_range_json` TEXT NOT NULL DEFAULT '[]', `port_json` TEXT NOT NULL DEFAULT '[]', `port_range_json` TEXT NOT NULL DEFAULT '[]', `process_name_json` TEXT NOT NULL DEFAULT '[]', `process_path_json` TEXT NOT NULL DEFAULT '[]', `process_path_regex_json` TEXT NOT NULL DEFAULT '[]', `package_name_json` TEXT NOT NULL DEFAULT '[]', `rule_set_json` TEXT NOT NULL DEFAULT '[]', `invert` INTEGER NOT NULL DEFAULT 0, `outbound_id` INTEGER NOT NULL DEFAULT -2, `action` TEXT NOT NULL DEFAULT 'route', `reject_method` TEXT NOT NULL DEFAULT '', `no_drop` INTEGER NOT NULL DEFAULT 0, `override_address` TEXT NOT NULL DEFAULT '', `override_port` TEXT NOT NULL DEFAULT '', `sniffers_json` TEXT NOT NULL DEFAULT '[]', `sniff_override_dest` INTEGER NOT NULL DEFAULT 0, `strategy` TEXT NOT NULL DEFAULT '', `wifi_ssid_json` TEXT NOT NULL DEFAULT '[]', `wifi_bssid_json` TEXT NOT NULL DEFAULT '[]', `tls_spoof` TEXT NOT NULL DEFAULT '', `tls_spoof_method` TEXT NOT NULL DEFAULT '', `network_type_json` TEXT NOT NULL DEFAULT '[]', `network_is_expensive` INTEGER NOT NULL DEFAULT 0, `package_name_regex_json` TEXT NOT NULL DEFAULT '[]', `tls_fragment` INTEGER NOT NULL DEFAULT 0, `tls_fragment_fallback_delay` TEXT NOT NULL DEFAULT '', `tls_record_fragment` INTEGER NOT NULL DEFAULT 0, `disabled` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`route_profile_id`, `rule_order`), FOREIGN KEY(`route_profile_id`) REFERENCES `route_profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The key column is the primary key, so there is at most one row per key. value is
                // NOT NULL with no default, so every write must supply it.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
                // When marked_at is omitted, it gets strftime('%s','now') at insert time: the
                // current Unix time in whole seconds. SQLite returns that as text and stores it as
                // an integer under the column's INTEGER affinity.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `markers` (`key` TEXT NOT NULL, `marked_at` INTEGER NOT NULL DEFAULT (strftime('%s','now')), PRIMARY KEY(`key`))");
                // created_at and updated_at get the insert-time Unix seconds the same way as
                // markers.marked_at. This DDL writes the format with a space after the comma, and
                // the expected defaults in validation copy each table's exact spelling.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ip_lists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL DEFAULT '', `related_test_id` INTEGER NOT NULL DEFAULT -1, `role` INTEGER NOT NULL DEFAULT 0, `source_kind` INTEGER NOT NULL DEFAULT 0, `source` TEXT NOT NULL DEFAULT '', `auto_update` INTEGER NOT NULL DEFAULT 0, `update_interval` INTEGER NOT NULL DEFAULT 1440, `last_update` INTEGER NOT NULL DEFAULT 0, `last_error` TEXT NOT NULL DEFAULT '', `sort_order` INTEGER NOT NULL DEFAULT 0, `entries_generation` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL DEFAULT (strftime('%s', 'now')), `updated_at` INTEGER NOT NULL DEFAULT (strftime('%s', 'now')))");
                // The key (ip_list_id, generation, entry_order) orders entries inside one
                // generation of one list. generation still has default 0 although it is part of
                // the key. loss_pct is the only nullable column, so a missing loss value is stored
                // as NULL, while a missing latency_ms falls back to 0. Entries are deleted with
                // their list.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ip_list_entries` (`ip_list_id` INTEGER NOT NULL, `generation` INTEGER NOT NULL DEFAULT 0, `entry_order` INTEGER NOT NULL, `cidr` TEXT NOT NULL, `port` INTEGER NOT NULL DEFAULT 0, `latency_ms` INTEGER NOT NULL DEFAULT 0, `loss_pct` INTEGER, PRIMARY KEY(`ip_list_id`, `generation`, `entry_order`), FOREIGN KEY(`ip_list_id`) REFERENCES `ip_lists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `idx_ip_list_entries_target` ON `ip_list_entries` (`ip_list_id`, `generation`, `cidr`, `port`)");
                // ip_scans declares no foreign keys. base_list_id, result_list_id,
                // snapshot_list_id and rescan_snapshot_list_id are plain integers defaulting to
                // -1, so the database neither checks that they name an existing ip_lists row nor
                // changes them when such a row is deleted.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ip_scans` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL DEFAULT '', `kind` INTEGER NOT NULL DEFAULT 0, `sort_order` INTEGER NOT NULL DEFAULT 0, `base_list_id` INTEGER NOT NULL DEFAULT -1, `result_list_id` INTEGER NOT NULL DEFAULT -1, `config_json` TEXT NOT NULL DEFAULT '{}', `status` INTEGER NOT NULL DEFAULT 0, `mode` INTEGER NOT NULL DEFAULT 0, `snapshot_list_id` INTEGER NOT NULL DEFAULT -1, `seed` INTEGER NOT NULL DEFAULT 0, `cursor` INTEGER NOT NULL DEFAULT 0, `total` INTEGER NOT NULL DEFAULT 0, `spec_hash` TEXT NOT NULL DEFAULT '', `rescan_snapshot_list_id` INTEGER NOT NULL DEFAULT -1, `rescan_cursor` INTEGER NOT NULL DEFAULT 0, `rescan_total` INTEGER NOT NULL DEFAULT 0, `found` INTEGER NOT NULL DEFAULT 0, `removed` INTEGER NOT NULL DEFAULT 0, `last_error` TEXT NOT NULL DEFAULT '', `started_at` INTEGER NOT NULL DEFAULT 0, `finished_at` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL DEFAULT (strftime('%s', 'now')), `updated_at` INTEGER NOT NULL DEFAULT (strftime('%s', 'now')))");
                // Room's bookkeeping table is absent from the entity lists, so dropAllTables,
                // clearAllTables and the invalidation tracker leave it untouched.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash goes into the fixed row id 42, which Room reads back on later
                // opens. OR REPLACE overwrites that row when this runs again after a destructive
                // reset, instead of failing on the primary key.
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '36ec9b7abf859e28c19687635e3707bf')");
            }

            // Room calls this when it discards the data instead of migrating, and then rebuilds
            // the schema through createAllTables. IF EXISTS lets it run against a partly built
            // file. room_master_table is not dropped; the rebuild rewrites its row.
            @Override
            public void dropAllTables(SQLiteConnection connection) {
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `groups`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `profiles`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `route_profiles`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `route_rules`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `settings`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `markers`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ip_lists`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ip_list_entries`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ip_scans`");
            }

            @Override
            public void onCreate(SQLiteConnection connection) {
            }

            // Room runs this on each opened connection once creation or migration and validation
            // are done, so the settings below hold for all later queries.
            @Override
            public void onOpen(SQLiteConnection connection) {
                SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
                // This gives the invalidation tracker its chance to set up change tracking on this
                // connection, so observers of the nine tables are told about later writes.
                SagerDatabase_Impl.this.internalInitInvalidationTracker(connection);
            }

            // Before migrations run, Room's helper drops the triggers it uses to keep
            // full-text-search tables in sync. This schema declares no such tables, which is also
            // why the shadow-table map in createInvalidationTracker is empty.
            @Override
            public void onPreMigrate(SQLiteConnection connection) {
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public void onPostMigrate(SQLiteConnection connection) {
            }

            // Room calls this after migrations to check the upgraded file against the entities.
            // For each table in turn it builds the expected columns, foreign keys and indices,
            // reads the live structure and compares the two. The first mismatch returns a failure
            // holding both descriptions, and the tables after it are not checked. Success requires
            // every table to match.
            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
                // Column arguments are: name, declared type, NOT NULL flag, position in the
                // primary key (0 when not a key column), default as SQL text or null, and Room's
                // created-from marker. The map capacity is only a size hint.
                Map<String, TableInfo.Column> _columnsGroups = new HashMap<>(28);
                // id is the whole primary key, at position 1, with no default. AUTOINCREMENT is
                // not recorded in a Column, so it plays no part in the comparison.
                _columnsGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsGroups.put("archive", new TableInfo.Column("archive", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("skip_auto_update", new TableInfo.Column("skip_auto_update", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                _columnsGroups.put("url", new TableInfo.Column("url", "TEXT", true, 0, "''", 1));
                _columnsGroups.put("info", new TableInfo.Column("info", "TEXT", true, 0, "''", 1));
                _columnsGroups.put("sub_last_update", new TableInfo.Column("sub_last_update", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("front_proxy_id", new TableInfo.Column("front_proxy_id", "INTEGER", true, 0, "-1", 1));
                _columnsGroups.put("landing_proxy_id", new TableInfo.Column("landing_proxy_id", "INTEGER", true, 0, "-1", 1));
                _columnsGroups.put("column_width_json", new TableInfo.Column("column_width_json", "TEXT", true, 0, "''", 1));
                _columnsGroups.put("scroll_last_profile", new TableInfo.Column("scroll_last_profile", "INTEGER", true, 0, "-1", 1));
                _columnsGroups.put("auto_clear_unavailable", new TableInfo.Column("auto_clear_unavailable", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("test_sort_by", new TableInfo.Column("test_sort_by", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("traffic_sort_by", new TableInfo.Column("traffic_sort_by", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("test_items_to_show", new TableInfo.Column("test_items_to_show", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("type_sort_by", new TableInfo.Column("type_sort_by", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("sub_options_json", new TableInfo.Column("sub_options_json", "TEXT", true, 0, "'{}'", 1));
                _columnsGroups.put("sub_metadata_json", new TableInfo.Column("sub_metadata_json", "TEXT", true, 0, "'{}'", 1));
                _columnsGroups.put("sort_method", new TableInfo.Column("sort_method", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("sort_descending", new TableInfo.Column("sort_descending", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("display_order", new TableInfo.Column("display_order", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("route_id", new TableInfo.Column("route_id", "INTEGER", true, 0, "-1", 1));
                _columnsGroups.put("import_sub_route", new TableInfo.Column("import_sub_route", "INTEGER", true, 0, "0", 1));
                _columnsGroups.put("pinned_json", new TableInfo.Column("pinned_json", "TEXT", true, 0, "'[]'", 1));
                _columnsGroups.put("show_services", new TableInfo.Column("show_services", "INTEGER", true, 0, "1", 1));
                _columnsGroups.put("endpoint_json", new TableInfo.Column("endpoint_json", "TEXT", true, 0, "'{}'", 1));
                _columnsGroups.put("visible_columns", new TableInfo.Column("visible_columns", "INTEGER", true, 0, "79", 1));
                _columnsGroups.put("custom_order_json", new TableInfo.Column("custom_order_json", "TEXT", true, 0, "'[]'", 1));
                // groups declares no foreign keys and no extra indices, so both expected sets
                // start and stay empty.
                Set<TableInfo.ForeignKey> _foreignKeysGroups = new HashSet<>(0);
                Set<TableInfo.Index> _indicesGroups = new HashSet<>(0);
                TableInfo _infoGroups = new TableInfo("groups", _columnsGroups, _foreignKeysGroups, _indicesGroups);
                TableInfo _existingGroups = TableInfo.read(connection, "groups");
                // The message names the table and its entity class and prints the expected
                // structure, then the found one. It is the place to look when a migration leaves a
                // column with the wrong type, nullability or default.
                if (!_infoGroups.equals(_existingGroups)) {
                    return new RoomOpenDelegate.ValidationResult(false, "groups(io.nekohasekai.sagernet.database.ProxyGroup).\n Expected:\n" + _infoGroups + "\n Found:\n" + _existingGroups);
                }
                Map<String, TableInfo.Column> _columnsProfiles = new HashMap<>(17);
                _columnsProfiles.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsProfiles.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                // name is the first profiles column marked nullable (false), with no default, to
                // match TEXT without NOT NULL in the DDL.
                _columnsProfiles.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                _columnsProfiles.put("gid", new TableInfo.Column("gid", "INTEGER", true, 0, "0", 1));
                _columnsProfiles.put("user_order", new TableInfo.Column("user_order", "INTEGER", true, 0, "0", 1));
                _columnsProfiles.put("latency", new TableInfo.Column("latency", "INTEGER", true, 0, "0", 1));
                _columnsProfiles.put("latency_at", new TableInfo.Column("latency_at", "INTEGER", true, 0, "0", 1));
                _columnsProfiles.put("dl_speed", new TableInfo.Column("dl_speed", "TEXT", false, 0, null, 1));
                _columnsProfiles.put("ul_speed", new TableInfo.Column("ul_speed", "TEXT", false, 0, null, 1));
                _columnsProfiles.put("test_country", new TableInfo.Column("test_country", "TEXT", false, 0, null, 1));
                _columnsProfiles.put("ip_out", new TableInfo.Column("ip_out", "TEXT", false, 0, null, 1));
                _columnsProfiles.put("outbound_json", new TableInfo.Column("outbound_json", "TEXT", true, 0, null, 1));
                _columnsProfiles.put("traffic_dl", new TableInfo.Column("traffic_dl", "INTEGER", true, 0, "0", 1));
                _columnsProfiles.put("traffic_up", new TableInfo.Column("traffic_up", "INTEGER", true, 0, "0", 1));
                _columnsProfiles.put("test_error", new TableInfo.Column("test_error", "TEXT", false, 0, null, 1));
                _columnsProfiles.put("service_checks", new TableInfo.Column("service_checks", "TEXT", true, 0, "''", 1));
                _columnsProfiles.put("endpoint_json", new TableInfo.Column("endpoint_json", "TEXT", true, 0, "'{}'", 1));
                Set<TableInfo.ForeignKey> _foreignKeysProfiles = new HashSet<>(1);
                // Arguments are: parent table, ON DELETE action, ON UPDATE action, child columns,
                // parent columns. Together they mirror FOREIGN KEY(gid) REFERENCES groups(id) ON
                // UPDATE NO ACTION ON DELETE CASCADE.
                _foreignKeysProfiles.add(new TableInfo.ForeignKey("groups", "CASCADE", "NO ACTION", Arrays.asList("gid"), Arrays.asList("id")));
                Set<TableInfo.Index> _indicesProfiles = new HashSet<>(1);
                // false marks the index as non-unique. The three ASC entries give the sort
                // direction of gid, user_order and id in that order.
                _indicesProfiles.add(new TableInfo.Index("index_profiles_gid_user_order_id", false, Arrays.asList("gid", "user_order", "id"), Arrays.asList("ASC", "ASC", "ASC")));
                TableInfo _infoProfiles = new TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles, _indicesProfiles);
                TableInfo _existingProfiles = TableInfo.read(connection, "profiles");
                if (!_infoProfiles.equals(_existingProfiles)) {
                    return new RoomOpenDelegate.ValidationResult(false, "profiles(io.nekohasekai.sagernet.database.ProxyEntity).\n Expected:\n" + _infoProfiles + "\n Found:\n" + _existingProfiles);
                }
                Map<String, TableInfo.Column> _columnsRouteProfiles = new HashMap<>(17);
                _columnsRouteProfiles.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsRouteProfiles.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                _columnsRouteProfiles.put("default_outbound_id", new TableInfo.Column("default_outbound_id", "INTEGER", true, 0, "-1", 1));
                _columnsRouteProfiles.put("is_remote", new TableInfo.Column("is_remote", "INTEGER", true, 0, "0", 1));
                _columnsRouteProfiles.put("remote_url", new TableInfo.Column("remote_url", "TEXT", true, 0, "''", 1));
                _columnsRouteProfiles.put("auto_update", new TableInfo.Column("auto_update", "INTEGER", true, 0, "0", 1));
                _columnsRouteProfiles.put("remote_last_update", new TableInfo.Column("remote_last_update", "INTEGER", true, 0, "0", 1));
                _columnsRouteProfiles.put("is_raw", new TableInfo.Column("is_raw", "INTEGER", true, 0, "0", 1));
                _columnsRouteProfiles.put("raw_route", new TableInfo.Column("raw_route", "TEXT", true, 0, "''", 1));
                _columnsRouteProfiles.put("prevent_modifications", new TableInfo.Column("prevent_modifications", "INTEGER", true, 0, "0", 1));
                _columnsRouteProfiles.put("endpoint_profile_ids", new TableInfo.Column("endpoint_profile_ids", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteProfiles.put("inner_hop_endpoint_ids", new TableInfo.Column("inner_hop_endpoint_ids", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteProfiles.put("dns_json", new TableInfo.Column("dns_json", "TEXT", true, 0, "''", 1));
                _columnsRouteProfiles.put("custom_dns", new TableInfo.Column("custom_dns", "INTEGER", true, 0, "0", 1));
                _columnsRouteProfiles.put("source_gid", new TableInfo.Column("source_gid", "INTEGER", true, 0, "-1", 1));
                // remote_rules is the one nullable route_profiles column, and it has no default,
                // so rows inserted without it hold NULL.
                _columnsRouteProfiles.put("remote_rules", new TableInfo.Column("remote_rules", "TEXT", false, 0, null, 1));
                _columnsRouteProfiles.put("display_order", new TableInfo.Column("display_order", "INTEGER", true, 0, "0", 1));
                Set<TableInfo.ForeignKey> _foreignKeysRouteProfiles = new HashSet<>(0);
                Set<TableInfo.Index> _indicesRouteProfiles = new HashSet<>(0);
                TableInfo _infoRouteProfiles = new TableInfo("route_profiles", _columnsRouteProfiles, _foreignKeysRouteProfiles, _indicesRouteProfiles);
                TableInfo _existingRouteProfiles = TableInfo.read(connection, "route_profiles");
                if (!_infoRouteProfiles.equals(_existingRouteProfiles)) {
                    return new RoomOpenDelegate.ValidationResult(false, "route_profiles(io.nekohasekai.sagernet.database.RouteProfileEntity).\n Expected:\n" + _infoRouteProfiles + "\n Found:\n" + _existingRouteProfiles);
                }
                // route_rules has 46 columns. As elsewhere, the HashMap count only sizes the map,
                // and the comparison depends on the entries put into it.
                Map<String, TableInfo.Column> _columnsRouteRules = new HashMap<>(46);
                // The two key columns carry primary-key positions 1 and 2, recording that
                // route_profile_id comes first in PRIMARY KEY(route_profile_id, rule_order).
                _columnsRouteRules.put("route_profile_id", new TableInfo.Column("route_profile_id", "INTEGER", true, 1, null, 1));
                _columnsRouteRules.put("rule_order", new TableInfo.Column("rule_order", "INTEGER", true, 2, null, 1));
                _columnsRouteRules.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("type", new TableInfo.Column("type", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("ip_version", new TableInfo.Column("ip_version", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("network", new TableInfo.Column("network", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("protocol", new TableInfo.Column("protocol", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("inbound_json", new TableInfo.Column("inbound_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("domain_json", new TableInfo.Column("domain_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("domain_suffix_json", new TableInfo.Column("domain_suffix_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("domain_keyword_json", new TableInfo.Column("domain_keyword_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("domain_regex_json", new TableInfo.Column("domain_regex_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("source_ip_cidr_json", new TableInfo.Column("source_ip_cidr_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("source_ip_is_private", new TableInfo.Column("source_ip_is_private", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("ip_cidr_json", new TableInfo.Column("ip_cidr_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("ip_is_private", new TableInfo.Column("ip_is_private", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("source_port_json", new TableInfo.Column("source_port_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("source_port_range_json", new TableInfo.Column("source_port_range_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("port_json", new TableInfo.Column("port_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("port_range_json", new TableInfo.Column("port_range_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("process_name_json", new TableInfo.Column("process_name_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("process_path_json", new TableInfo.Column("process_path_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("process_path_regex_json", new TableInfo.Column("process_path_regex_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("package_name_json", new TableInfo.Column("package_name_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("rule_set_json", new TableInfo.Column("rule_set_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("invert", new TableInfo.Column("invert", "INTEGER", true, 0, "0", 1));
                // outbound_id's expected default is "-2", copied from the DDL; the id-like columns
                // of other tables here use "-1".
                _columnsRouteRules.put("outbound_id", new TableInfo.Column("outbound_id", "INTEGER", true, 0, "-2", 1));
                _columnsRouteRules.put("action", new TableInfo.Column("action", "TEXT", true, 0, "'route'", 1));
                _columnsRouteRules.put("reject_method", new TableInfo.Column("reject_method", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("no_drop", new TableInfo.Column("no_drop", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("override_address", new TableInfo.Column("override_address", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("override_port", new TableInfo.Column("override_port", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("sniffers_json", new TableInfo.Column("sniffers_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("sniff_override_dest", new TableInfo.Column("sniff_override_dest", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("strategy", new TableInfo.Column("strategy", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("wifi_ssid_json", new TableInfo.Column("wifi_ssid_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("wifi_bssid_json", new TableInfo.Column("wifi_bssid_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("tls_spoof", new TableInfo.Column("tls_spoof", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("tls_spoof_method", new TableInfo.Column("tls_spoof_method", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("network_type_json", new TableInfo.Column("network_type_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("network_is_expensive", new TableInfo.Column("network_is_expensive", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("package_name_regex_json", new TableInfo.Column("package_name_regex_json", "TEXT", true, 0, "'[]'", 1));
                _columnsRouteRules.put("tls_fragment", new TableInfo.Column("tls_fragment", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("tls_fragment_fallback_delay", new TableInfo.Column("tls_fragment_fallback_delay", "TEXT", true, 0, "''", 1));
                _columnsRouteRules.put("tls_record_fragment", new TableInfo.Column("tls_record_fragment", "INTEGER", true, 0, "0", 1));
                _columnsRouteRules.put("disabled", new TableInfo.Column("disabled", "INTEGER", true, 0, "0", 1));
                Set<TableInfo.ForeignKey> _foreignKeysRouteRules = new HashSet<>(1);
                // Rules reference route_profiles(id) with cascade on delete, the same shape as the
                // link from profiles to groups.
                _foreignKeysRouteRules.add(new TableInfo.ForeignKey("route_profiles", "CASCADE", "NO ACTION", Arrays.asList("route_profile_id"), Arrays.asList("id")));
                Set<TableInfo.Index> _indicesRouteRules = new HashSet<>(0);
                TableInfo _infoRouteRules = new TableInfo("route_rules", _columnsRouteRules, _foreignKeysRouteRules, _indicesRouteRules);
                TableInfo _existingRouteRules = TableInfo.read(connection, "route_rules");
                if (!_infoRouteRules.equals(_existingRouteRules)) {
                    return new RoomOpenDelegate.ValidationResult(false, "route_rules(io.nekohasekai.sagernet.database.RouteRuleEntity).\n Expected:\n" + _infoRouteRules + "\n Found:\n" + _existingRouteRules);
                }
                // settings has two columns, both NOT NULL and neither with a default, with key as
                // the primary key.
                Map<String, TableInfo.Column> _columnsSettings = new HashMap<>(2);
                _columnsSettings.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                _columnsSettings.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<>(0);
                Set<TableInfo.Index> _indicesSettings = new HashSet<>(0);
                TableInfo _infoSettings = new TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
                TableInfo _existingSettings = TableInfo.read(connection, "settings");
                if (!_infoSettings.equals(_existingSettings)) {
                    return new RoomOpenDelegate.ValidationResult(false, "settings(io.nekohasekai.sagernet.database.preference.SettingEntry).\n Expected:\n" + _infoSettings + "\n Found:\n" + _existingSettings);
                }
                Map<String, TableInfo.Column> _columnsMarkers = new HashMap<>(2);
                _columnsMarkers.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                // The expected default keeps the parentheses and exact spacing of the DDL
                // expression, because it is compared as text with what SQLite reports.
                _columnsMarkers.put("marked_at", new TableInfo.Column("marked_at", "INTEGER", true, 0, "(strftime('%s','now'))", 1));
                Set<TableInfo.ForeignKey> _foreignKeysMarkers = new HashSet<>(0);
                Set<TableInfo.Index> _indicesMarkers = new HashSet<>(0);
                TableInfo _infoMarkers = new TableInfo("markers", _columnsMarkers, _foreignKeysMarkers, _indicesMarkers);
                TableInfo _existingMarkers = TableInfo.read(connection, "markers");
                if (!_infoMarkers.equals(_existingMarkers)) {
                    return new RoomOpenDelegate.ValidationResult(false, "markers(io.nekohasekai.sagernet.database.MarkerEntity).\n Expected:\n" + _infoMarkers + "\n Found:\n" + _existingMarkers);
                }
                Map<String, TableInfo.Column> _columnsIpLists = new HashMap<>(14);
                _columnsIpLists.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsIpLists.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                _columnsIpLists.put("related_test_id", new TableInfo.Column("related_test_id", "INTEGER", true, 0, "-1", 1));
                _columnsIpLists.put("role", new TableInfo.Column("role", "INTEGER", true, 0, "0", 1));
                _columnsIpLists.put("source_kind", new TableInfo.Column("source_kind", "INTEGER", true, 0, "0", 1));
                _columnsIpLists.put("source", new TableInfo.Column("source", "TEXT", true, 0, "''", 1));
                _columnsIpLists.put("auto_update", new TableInfo.Column("auto_update", "INTEGER", true, 0, "0", 1));
                _columnsIpLists.put("update_interval", new TableInfo.Column("update_interval", "INTEGER", true, 0, "1440", 1));
                _columnsIpLists.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, "0", 1));
                _columnsIpLists.put("last_error", new TableInfo.Column("last_error", "TEXT", true, 0, "''", 1));
                _columnsIpLists.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, "0", 1));
                _columnsIpLists.put("entries_generation", new TableInfo.Column("entries_generation", "INTEGER", true, 0, "0", 1));
                // These defaults keep the space after the comma, as written in the ip_lists DDL,
                // unlike the markers entry above.
                _columnsIpLists.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, "(strftime('%s', 'now'))", 1));
                _columnsIpLists.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, "(strftime('%s', 'now'))", 1));
                Set<TableInfo.ForeignKey> _foreignKeysIpLists = new HashSet<>(0);
                Set<TableInfo.Index> _indicesIpLists = new HashSet<>(0);
                TableInfo _infoIpLists = new TableInfo("ip_lists", _columnsIpLists, _foreignKeysIpLists, _indicesIpLists);
                TableInfo _existingIpLists = TableInfo.read(connection, "ip_lists");
                if (!_infoIpLists.equals(_existingIpLists)) {
                    return new RoomOpenDelegate.ValidationResult(false, "ip_lists(io.nekohasekai.sagernet.database.IpListEntity).\n Expected:\n" + _infoIpLists + "\n Found:\n" + _existingIpLists);
                }
                Map<String, TableInfo.Column> _columnsIpListEntries = new HashMap<>(7);
                _columnsIpListEntries.put("ip_list_id", new TableInfo.Column("ip_list_id", "INTEGER", true, 1, null, 1));
                // generation holds primary-key position 2 and still has default "0"; entry_order
                // below holds position 3, completing the key (ip_list_id, generation,
                // entry_order).
                _columnsIpListEntries.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, "0", 1));
                _columnsIpListEntries.put("entry_order", new TableInfo.Column("entry_order", "INTEGER", true, 3, null, 1));
                _columnsIpListEntries.put("cidr", new TableInfo.Column("cidr", "TEXT", true, 0, null, 1));
                _columnsIpListEntries.put("port", new TableInfo.Column("port", "INTEGER", true, 0, "0", 1));
                _columnsIpListEntries.put("latency_ms", new TableInfo.Column("latency_ms", "INTEGER", true, 0, "0", 1));
                // loss_pct is expected nullable with no default, the only such column in
                // ip_list_entries.
                _columnsIpListEntries.put("loss_pct", new TableInfo.Column("loss_pct", "INTEGER", false, 0, null, 1));
                Set<TableInfo.ForeignKey> _foreignKeysIpListEntries = new HashSet<>(1);
                _foreignKeysIpListEntries.add(new TableInfo.ForeignKey("ip_lists", "CASCADE", "NO ACTION", Arrays.asList("ip_list_id"), Arrays.asList("id")));
                Set<TableInfo.Index> _indicesIpListEntries = new HashSet<>(1);
                // true marks idx_ip_list_entries_target as unique, so the comparison tells it
                // apart from a plain index over the same four columns.
                _indicesIpListEntries.add(new TableInfo.Index("idx_ip_list_entries_target", true, Arrays.asList("ip_list_id", "generation", "cidr", "port"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
                TableInfo _infoIpListEntries = new TableInfo("ip_list_entries", _columnsIpListEntries, _foreignKeysIpListEntries, _indicesIpListEntries);
                TableInfo _existingIpListEntries = TableInfo.read(connection, "ip_list_entries");
                if (!_infoIpListEntries.equals(_existingIpListEntries)) {
                    return new RoomOpenDelegate.ValidationResult(false, "ip_list_entries(io.nekohasekai.sagernet.database.IpListEntryEntity).\n Expected:\n" + _infoIpListEntries + "\n Found:\n" + _existingIpListEntries);
                }
                // ip_scans has 24 columns, all NOT NULL. The four that use strftime defaults or -1
                // list references must match the DDL text character for character.
                Map<String, TableInfo.Column> _columnsIpScans = new HashMap<>(24);
                _columnsIpScans.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsIpScans.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                _columnsIpScans.put("kind", new TableInfo.Column("kind", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("base_list_id", new TableInfo.Column("base_list_id", "INTEGER", true, 0, "-1", 1));
                _columnsIpScans.put("result_list_id", new TableInfo.Column("result_list_id", "INTEGER", true, 0, "-1", 1));
                _columnsIpScans.put("config_json", new TableInfo.Column("config_json", "TEXT", true, 0, "'{}'", 1));
                _columnsIpScans.put("status", new TableInfo.Column("status", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("snapshot_list_id", new TableInfo.Column("snapshot_list_id", "INTEGER", true, 0, "-1", 1));
                _columnsIpScans.put("seed", new TableInfo.Column("seed", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("cursor", new TableInfo.Column("cursor", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("total", new TableInfo.Column("total", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("spec_hash", new TableInfo.Column("spec_hash", "TEXT", true, 0, "''", 1));
                _columnsIpScans.put("rescan_snapshot_list_id", new TableInfo.Column("rescan_snapshot_list_id", "INTEGER", true, 0, "-1", 1));
                _columnsIpScans.put("rescan_cursor", new TableInfo.Column("rescan_cursor", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("rescan_total", new TableInfo.Column("rescan_total", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("found", new TableInfo.Column("found", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("removed", new TableInfo.Column("removed", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("last_error", new TableInfo.Column("last_error", "TEXT", true, 0, "''", 1));
                _columnsIpScans.put("started_at", new TableInfo.Column("started_at", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("finished_at", new TableInfo.Column("finished_at", "INTEGER", true, 0, "0", 1));
                _columnsIpScans.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, "(strftime('%s', 'now'))", 1));
                _columnsIpScans.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, "(strftime('%s', 'now'))", 1));
                Set<TableInfo.ForeignKey> _foreignKeysIpScans = new HashSet<>(0);
                Set<TableInfo.Index> _indicesIpScans = new HashSet<>(0);
                TableInfo _infoIpScans = new TableInfo("ip_scans", _columnsIpScans, _foreignKeysIpScans, _indicesIpScans);
                TableInfo _existingIpScans = TableInfo.read(connection, "ip_scans");
                if (!_infoIpScans.equals(_existingIpScans)) {
                    return new RoomOpenDelegate.ValidationResult(false, "ip_scans(io.nekohasekai.sagernet.database.IpScanEntity).\n Expected:\n" + _infoIpScans + "\n Found:\n" + _existingIpScans);
                }
                // Reached only when all nine tables matched their expected structure.
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
    }

    /**
     * Builds the tracker that watches the nine entity tables for writes, so observed queries can
     * be re-run. The two empty maps mean no full-text shadow tables and no views need mapping back
     * to base tables.
     */
    @Override
    public InvalidationTracker createInvalidationTracker() {
        Map<String, String> _shadowTablesMap = new HashMap<>(0);
        Map<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "groups", "profiles", "route_profiles", "route_rules", "settings", "markers", "ip_lists", "ip_list_entries", "ip_scans");
    }

    @Override
    public void clearAllTables() {
        // Deletes every row from the nine entity tables but keeps the tables themselves and
        // room_master_table. The true flag tells Room these tables have foreign keys, which it
        // must account for while deleting parent and child rows in one pass.
        performClear(true, "groups", "profiles", "route_profiles", "route_rules", "settings", "markers", "ip_lists", "ip_list_entries", "ip_scans");
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports. Room uses this
     * map to check that every converter a DAO needs was supplied when the database was built.
     */
    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(ProxyGroup.Dao.class, ProxyGroup_Dao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ProxyEntity.Dao.class, ProxyEntity_Dao_Impl.getRequiredConverters());
        _typeConvertersMap.put(RouteDao.class, RouteDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SettingEntry.Dao.class, SettingEntry_Dao_Impl.getRequiredConverters());
        _typeConvertersMap.put(MarkerEntity.Dao.class, MarkerEntity_Dao_Impl.getRequiredConverters());
        _typeConvertersMap.put(IpListDao.class, IpListDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(IpScanDao.class, IpScanDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * The set is empty, so getAutoMigrations below never reads the spec map it is given; none of
     * the listed steps takes a spec.
     */
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    /**
     * Supplies the automatic migration from version 8 to 9 and each single step from 12 to 17.
     * Room merges these with any migrations registered when the database is built. To open an
     * older file it chains steps from the stored version up to 22, and a version gap with no step
     * cannot be bridged by migration.
     */
    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        List<Migration> _autoMigrations = new ArrayList<>();
        _autoMigrations.add(new SagerDatabase_AutoMigration_8_9_Impl());
        _autoMigrations.add(new SagerDatabase_AutoMigration_12_13_Impl());
        _autoMigrations.add(new SagerDatabase_AutoMigration_13_14_Impl());
        _autoMigrations.add(new SagerDatabase_AutoMigration_14_15_Impl());
        _autoMigrations.add(new SagerDatabase_AutoMigration_15_16_Impl());
        _autoMigrations.add(new SagerDatabase_AutoMigration_16_17_Impl());
        return _autoMigrations;
    }

    /**
     * Double-checked lazy creation. The unlocked read returns the cached DAO on every call after
     * the first, and the locked re-check makes sure two threads racing on the first call build
     * only one instance. Each getter below follows the same pattern with its own field.
     */
    @Override
    public ProxyGroup.Dao groupDao() {
        if (this._proxyGroup != null) {
            return this._proxyGroup;
        }
        // The lock is this database object, shared by all seven getters, so first-time creation of
        // one DAO briefly blocks first-time creation of any other.
        synchronized (this) {
            // This second check is needed because another thread may have created the DAO while
            // this one waited for the lock.
            if (this._proxyGroup == null) {
                this._proxyGroup = new ProxyGroup_Dao_Impl(this);
            }
        }
        // This read happens after the lock is released. The volatile write inside the block
        // guarantees this thread sees the constructed DAO.
        return this._proxyGroup;
    }

    /**
     * Built once per database instance and then returned from the cached field.
     */
    @Override
    public IpListDao ipListDao() {
        if (this._ipListDao != null) {
            return this._ipListDao;
        }
        synchronized (this) {
            if (this._ipListDao == null) {
                this._ipListDao = new IpListDao_Impl(this);
            }
        }
        return this._ipListDao;
    }

    /**
     * Same lazy pattern; the scan DAO is constructed with this database and cached in _ipScanDao.
     */
    @Override
    public IpScanDao ipScanDao() {
        if (this._ipScanDao != null) {
            return this._ipScanDao;
        }
        synchronized (this) {
            if (this._ipScanDao == null) {
                this._ipScanDao = new IpScanDao_Impl(this);
            }
        }
        return this._ipScanDao;
    }

    /**
     * Same lazy pattern; the cached instance lives in _markerEntity.
     */
    @Override
    public MarkerEntity.Dao markerDao() {
        if (this._markerEntity != null) {
            return this._markerEntity;
        }
        synchronized (this) {
            if (this._markerEntity == null) {
                this._markerEntity = new MarkerEntity_Dao_Impl(this);
            }
        }
        return this._markerEntity;
    }

    /**
     * Same lazy pattern; the cached instance lives in _proxyEntity.
     */
    @Override
    public ProxyEntity.Dao proxyDao() {
        if (this._proxyEntity != null) {
            return this._proxyEntity;
        }
        synchronized (this) {
            if (this._proxyEntity == null) {
                this._proxyEntity = new ProxyEntity_Dao_Impl(this);
            }
        }
        return this._proxyEntity;
    }

    /**
     * Same lazy pattern; the cached instance lives in _routeDao.
     */
    @Override
    public RouteDao routeDao() {
        if (this._routeDao != null) {
            return this._routeDao;
        }
        synchronized (this) {
            if (this._routeDao == null) {
                this._routeDao = new RouteDao_Impl(this);
            }
        }
        return this._routeDao;
    }

    /**
     * Same lazy pattern, creating the DAO implementation imported from the preference package and
     * caching it in _settingEntry.
     */
    @Override
    public SettingEntry.Dao settingsDao() {
        if (this._settingEntry != null) {
            return this._settingEntry;
        }
        synchronized (this) {
            if (this._settingEntry == null) {
                this._settingEntry = new SettingEntry_Dao_Impl(this);
            }
        }
        return this._settingEntry;
    }
}
