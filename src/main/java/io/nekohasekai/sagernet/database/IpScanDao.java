/*
 * Room DAO for ip_scans rows: reads, deletion and partial updates. Progress is written on two
 * tracks: the initial scan's cursor and total, and the rescan's cursor and total, with both also
 * setting status, found and removed. Every update except normalizeInterrupted and setSortOrder
 * stamps updated_at with SQLite's current Unix seconds.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

// Data access for IP scan jobs.
@Dao
public interface IpScanDao {

    /**
     * Rows with equal sort_order come back in no set order.
     */
    @Query("SELECT * FROM ip_scans ORDER BY sort_order")
    List<IpScanEntity> all();

    /**
     * Removes only the ip_scans row; the list ids it held are plain columns and those lists stay.
     */
    @Query("DELETE FROM ip_scans WHERE id = :id")
    void delete(long id);

    /**
     * Room returns null when no scan has this id.
     */
    @Query("SELECT * FROM ip_scans WHERE id = :id")
    IpScanEntity get(long id);

    // Scans left running by a previous process are marked interrupted.
    @Query("UPDATE ip_scans SET status = " + TestConstants.STATUS_INTERRUPTED
            + " WHERE status = " + TestConstants.STATUS_RUNNING)
    void normalizeInterrupted();

    /**
     * Returns the number of rows changed, 0 for an unknown id.
     */
    @Query("UPDATE ip_scans SET name = :name, updated_at = "
            + IpListSchema.NOW + " WHERE id = :id")
    int rename(long id, String name);

    /**
     * Writes the initial scan track, leaving rescan_cursor and rescan_total as they were.
     */
    @Query("UPDATE ip_scans SET status = :status, cursor = :cursor, total = :total, "
            + "found = :found, removed = :removed, updated_at = " + IpListSchema.NOW + " WHERE id = :id")
    void saveInitialProgress(long id, int status, long cursor, long total, int found, int removed);

    /**
     * Same values as saveInitialProgress, but into rescan_cursor and rescan_total, so cursor and
     * total keep the initial scan's position.
     */
    @Query("UPDATE ip_scans SET status = :status, rescan_cursor = :cursor, rescan_total = :total, "
            + "found = :found, removed = :removed, updated_at = " + IpListSchema.NOW + " WHERE id = :id")
    void saveRescanProgress(long id, int status, long cursor, long total, int found, int removed);

    @Query("UPDATE ip_scans SET status = :status, last_error = :lastError, "
            + "updated_at = " + IpListSchema.NOW + " WHERE id = :id")
    void saveStatus(long id, int status, String lastError);

    /**
     * Returns the number of rows changed, 0 for an unknown id.
     */
    @Query("UPDATE ip_scans SET result_list_id = :resultListId, updated_at = "
            + IpListSchema.NOW + " WHERE id = :id")
    int setResultList(long id, long resultListId);

    /**
     * Leaves updated_at untouched.
     */
    @Query("UPDATE ip_scans SET sort_order = :sortOrder WHERE id = :id")
    void setSortOrder(long id, int sortOrder);

    /**
     * Overwrites every column except id, sort_order and created_at; returns 0 when the id is
     * missing.
     */
    @Query("UPDATE ip_scans SET name = :name, kind = :kind, "
            + "base_list_id = :baseListId, result_list_id = :resultListId, "
            + "config_json = :configJson, status = :status, mode = :mode, "
            + "snapshot_list_id = :snapshotListId, seed = :seed, cursor = :cursor, total = :total, "
            + "spec_hash = :specHash, rescan_snapshot_list_id = :rescanSnapshotListId, "
            + "rescan_cursor = :rescanCursor, rescan_total = :rescanTotal, "
            + "found = :found, removed = :removed, last_error = :lastError, started_at = :startedAt, "
            + "finished_at = :finishedAt, updated_at = " + IpListSchema.NOW
            + " WHERE id = :id")
    int update(long id, String name, int kind, long baseListId, long resultListId,
               String configJson, int status, int mode, long snapshotListId, long seed, long cursor,
               long total, String specHash, long rescanSnapshotListId, long rescanCursor, long rescanTotal,
               int found, int removed, String lastError, long startedAt, long finishedAt);
}
