/*
 * Room DAO over ip_lists and ip_list_entries. Entries are versioned by generation: a reader
 * fetches the list's entries_generation through generation, then reads entries of that generation
 * by offset (entriesPage) or by keyset after the last seen entry_order (entriesAfter). Header
 * updates stamp updated_at with SQLite's current Unix seconds.
 */
package io.nekohasekai.sagernet.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface IpListDao {
    // Library rows; result lists are excluded.
    @Query("SELECT * FROM ip_lists WHERE role <> 2 ORDER BY role, sort_order, name")
    List<IpListHeaderRow> visibleWithCounts();

    // Every list, including scan results.
    @Query("SELECT * FROM ip_lists ORDER BY role, sort_order, name")
    List<IpListHeaderRow> allWithCounts();

    /**
     * Room returns null when no list has this id.
     */
    @Query("SELECT * FROM ip_lists WHERE id = :id")
    IpListEntity get(long id);

    /**
     * Boxed so that a missing list reads as null instead of a default zero.
     */
    @Query("SELECT entries_generation FROM ip_lists WHERE id = :id")
    Long generation(long id);

    /**
     * Counts rows of every generation, not just the current one.
     */
    @Query("SELECT COUNT(*) FROM ip_list_entries WHERE ip_list_id = :id")
    int entryCount(long id);

    /**
     * Offset paging in entry_order; with offset 100 and limit 50 it returns the 101st to 150th
     * entries.
     */
    @Query("SELECT * FROM ip_list_entries WHERE ip_list_id = :id AND generation = :generation ORDER BY entry_order LIMIT :limit OFFSET :offset")
    List<IpListEntryEntity> entriesPage(long id, long generation, int offset, int limit);

    // Lowest-order entry of the generation.
    @Query("SELECT * FROM ip_list_entries WHERE ip_list_id = :id AND generation = :generation ORDER BY entry_order LIMIT 1")
    IpListEntryEntity firstEntry(long id, long generation);

    // Lowest-latency entry of the generation. A row with latency <= 0 is
    // untested, so it sorts last.
    @Query("SELECT * FROM ip_list_entries WHERE ip_list_id = :id AND generation = :generation "
            + "ORDER BY CASE WHEN latency_ms > 0 THEN 0 ELSE 1 END, latency_ms LIMIT 1")
    IpListEntryEntity bestFirstEntry(long id, long generation);

    // Keyset page: the entries strictly after lastOrder, in entry order.
    @Query("SELECT * FROM ip_list_entries WHERE ip_list_id = :id AND generation = :generation "
            + "AND entry_order > :lastOrder "
            + "ORDER BY entry_order ASC LIMIT :limit")
    List<IpListEntryEntity> entriesAfter(long id, long generation, long lastOrder, int limit);

    /**
     * Leaves updated_at untouched, unlike the header updates below.
     */
    @Query("UPDATE ip_lists SET sort_order = :sortOrder WHERE id = :id")
    void setSortOrder(long id, int sortOrder);

    // Clears references to a deleted result list.
    @Query("UPDATE test_chains SET last_ip_result_id = -1 WHERE last_ip_result_id = :ipListId")
    void detach(long ipListId);

    @Query("SELECT id FROM ip_lists WHERE role = 0 AND auto_update = 0 AND source_kind = 2")
    List<Long> orphanedSnapshots();

    /**
     * Rewrites every header column except sort_order, entries_generation and created_at; returns
     * the number of rows changed, 0 when the id is missing.
     */
    @Query("UPDATE ip_lists SET name = :name, related_test_id = :relatedTestId, role = :role, "
            + "source_kind = :sourceKind, source = :source, auto_update = :autoUpdate, "
            + "update_interval = :updateInterval, last_update = :lastUpdate, "
            + "last_error = :lastError, updated_at = " + IpListSchema.NOW
            + " WHERE id = :id")
    int updateHeader(
            long id,
            String name,
            long relatedTestId,
            int role,
            int sourceKind,
            String source,
            boolean autoUpdate,
            int updateInterval,
            long lastUpdate,
            String lastError
    );

    /**
     * Touches only the update time, error text and updated_at, leaving the rest of the header as
     * it was.
     */
    @Query("UPDATE ip_lists SET last_update = :lastUpdate, last_error = :lastError, updated_at = " + IpListSchema.NOW
            + " WHERE id = :id")
    int saveUpdateResult(long id, long lastUpdate, String lastError);
}
