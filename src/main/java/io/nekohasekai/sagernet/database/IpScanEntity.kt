/*
 * Defines the Room table "scans", one row per scan, holding its settings as JSON, related list
 * ids, cursor and total for a main pass and a separate rescan pass, found and removed counts, last
 * error text and timestamps.
 */
package io.nekohasekai.sagernet.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes on kind, status and sort_order let SQLite filter or sort scans by those columns without
 * reading every row.
 */
@Entity(
    tableName = "scans",
    indices = [
        Index("kind"),
        Index("status"),
        Index("sort_order"),
    ]
)
/**
 * With autoGenerate, an id of 0 makes Room assign a new row id on insert, while every list id
 * field defaults to -1.
 */
data class IpScanEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    var name: String = "",
    var kind: Int = 0,
    @ColumnInfo(name = "sort_order")
    var sortOrder: Int = 0,
    @ColumnInfo(name = "base_list_id")
    var baseListId: Long = -1L,
    @ColumnInfo(name = "result_list_id")
    var resultListId: Long = -1L,
    @ColumnInfo(name = "config_json")
    var configJson: String = "{}",
    var status: Int = 0,
    var mode: Int = 0,
    @ColumnInfo(name = "snapshot_list_id")
    var snapshotListId: Long = -1L,
    var seed: Long = 0L,
    var cursor: Long = 0L,
    var total: Long = 0L,
    @ColumnInfo(name = "spec_hash")
    var specHash: String = "",
    @ColumnInfo(name = "rescan_snapshot_list_id")
    var rescanSnapshotListId: Long = -1L,
    @ColumnInfo(name = "rescan_cursor")
    var rescanCursor: Long = 0L,
    @ColumnInfo(name = "rescan_total")
    var rescanTotal: Long = 0L,
    var found: Int = 0,
    var removed: Int = 0,
    @ColumnInfo(name = "last_error")
    var lastError: String = "",
    @ColumnInfo(name = "started_at")
    var startedAt: Long = 0L,
    @ColumnInfo(name = "finished_at")
    var finishedAt: Long = 0L,
    @ColumnInfo(name = "created_at")
    var createdAt: Long = 0L,
    @ColumnInfo(name = "updated_at")
    var updatedAt: Long = 0L,
)
