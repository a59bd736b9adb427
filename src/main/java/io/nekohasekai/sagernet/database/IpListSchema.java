/*
 * Holds the DDL for the IP list and IP scan tables as strings, and create runs each statement on
 * the given database in list order. The order matters: ip_lists must exist before the entries
 * table that references it, and the entries table before its unique index. IF NOT EXISTS makes
 * running it again on existing tables a no-op, so it never alters columns of tables already
 * present. NOW is also spliced into the DAO queries to stamp updated_at.
 */
package io.nekohasekai.sagernet.database;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Shared schema for the IP list and IP scan tables.
public final class IpListSchema {
    /**
     * Single shared instance; the private constructor blocks others.
     */
    public static final IpListSchema INSTANCE = new IpListSchema();

    /**
     * List headers; entries_generation names which generation of entries is current.
     */
    public static final String LISTS = "ip_lists";
    /**
     * Entries keyed by list, generation and entry_order; latency_ms defaults to 0, loss_pct may be
     * null, and rows are declared to cascade-delete with their list.
     */
    public static final String ENTRIES = "ip_list_entries";
    /**
     * Scan jobs; their list references default to -1 and config_json to an empty JSON object.
     */
    public static final String SCANS = "ip_scans";

    /**
     * Name of the unique index on list, generation, cidr and port, so a duplicate target within
     * one generation fails on insert.
     */
    public static final String TARGET_INDEX = "idx_ip_list_entries_target";

    // Unix-seconds default, computed by SQLite at insert time.
    public static final String NOW = "(strftime('%s', 'now'))";

    // CREATE statements for all tables of this feature.
    public static final List<String> CREATE_SQL = CollectionsKt.listOf(
            "CREATE TABLE IF NOT EXISTS `" + LISTS + "` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT NOT NULL DEFAULT '', " +
                    "`related_test_id` INTEGER NOT NULL DEFAULT -1, " +
                    "`role` INTEGER NOT NULL DEFAULT 0, " +
                    "`source_kind` INTEGER NOT NULL DEFAULT 0, " +
                    "`source` TEXT NOT NULL DEFAULT '', " +
                    "`auto_update` INTEGER NOT NULL DEFAULT 0, " +
                    "`update_interval` INTEGER NOT NULL DEFAULT 1440, " +
                    "`last_update` INTEGER NOT NULL DEFAULT 0, " +
                    "`last_error` TEXT NOT NULL DEFAULT '', " +
                    "`sort_order` INTEGER NOT NULL DEFAULT 0, " +
                    "`entries_generation` INTEGER NOT NULL DEFAULT 0, " +
                    "`created_at` INTEGER NOT NULL DEFAULT " + NOW + ", " +
                    "`updated_at` INTEGER NOT NULL DEFAULT " + NOW + ")",
            "CREATE TABLE IF NOT EXISTS `" + ENTRIES + "` (" +
                    "`ip_list_id` INTEGER NOT NULL, " +
                    "`generation` INTEGER NOT NULL DEFAULT 0, " +
                    "`entry_order` INTEGER NOT NULL, " +
                    "`cidr` TEXT NOT NULL, " +
                    "`port` INTEGER NOT NULL DEFAULT 0, " +
                    "`latency_ms` INTEGER NOT NULL DEFAULT 0, " +
                    "`loss_pct` INTEGER, " +
                    "PRIMARY KEY(`ip_list_id`, `generation`, `entry_order`), " +
                    "FOREIGN KEY(`ip_list_id`) REFERENCES `" + LISTS + "`(`id`) " +
                    "ON UPDATE NO ACTION ON DELETE CASCADE )",
            // A target appears once per generation.
            "CREATE UNIQUE INDEX IF NOT EXISTS `" + TARGET_INDEX + "` " +
                    "ON `" + ENTRIES + "` (`ip_list_id`, `generation`, `cidr`, `port`)",
            // Long-running IP scan jobs.
            "CREATE TABLE IF NOT EXISTS `" + SCANS + "` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`name` TEXT NOT NULL DEFAULT '', " +
                    "`kind` INTEGER NOT NULL DEFAULT 0, " +
                    "`sort_order` INTEGER NOT NULL DEFAULT 0, " +
                    "`base_list_id` INTEGER NOT NULL DEFAULT -1, " +
                    "`result_list_id` INTEGER NOT NULL DEFAULT -1, " +
                    "`config_json` TEXT NOT NULL DEFAULT '{}', " +
                    "`status` INTEGER NOT NULL DEFAULT 0, " +
                    "`mode` INTEGER NOT NULL DEFAULT 0, " +
                    "`snapshot_list_id` INTEGER NOT NULL DEFAULT -1, " +
                    "`seed` INTEGER NOT NULL DEFAULT 0, " +
                    "`cursor` INTEGER NOT NULL DEFAULT 0, " +
                    "`total` INTEGER NOT NULL DEFAULT 0, " +
                    "`spec_hash` TEXT NOT NULL DEFAULT '', " +
                    "`rescan_snapshot_list_id` INTEGER NOT NULL DEFAULT -1, " +
                    "`rescan_cursor` INTEGER NOT NULL DEFAULT 0, " +
                    "`rescan_total` INTEGER NOT NULL DEFAULT 0, " +
                    "`found` INTEGER NOT NULL DEFAULT 0, " +
                    "`removed` INTEGER NOT NULL DEFAULT 0, " +
                    "`last_error` TEXT NOT NULL DEFAULT '', " +
                    "`started_at` INTEGER NOT NULL DEFAULT 0, " +
                    "`finished_at` INTEGER NOT NULL DEFAULT 0, " +
                    "`created_at` INTEGER NOT NULL DEFAULT " + NOW + ", " +
                    "`updated_at` INTEGER NOT NULL DEFAULT " + NOW + ")");

    private IpListSchema() {}

    /**
     * Runs the statements one by one without a transaction, so if execSQL throws on one, those
     * before it stay applied and those after it are skipped.
     */
    public static void create(SupportSQLiteDatabase db) {
        for (String s : CREATE_SQL) db.execSQL(s);
    }
}
