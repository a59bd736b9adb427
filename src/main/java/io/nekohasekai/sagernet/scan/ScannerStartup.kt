/*
 * Runs scanner setup on the IO dispatcher: default IP lists, removal of retired scan kinds, and
 * list migrations, each guarded by a marker row so it runs once per database. A step whose
 * migration returns false is left unmarked and is tried again on the next start. Defaults and
 * endpoint watching are each wrapped so that a failure is logged and does not stop the next stage,
 * while IpListUpdater.schedule is not wrapped.
 */
package io.nekohasekai.sagernet.scan

import io.nekohasekai.sagernet.database.MarkerEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Runs scanner-owned maintenance in the background: default lists, one-time
 * migrations, endpoint watching and list updates.
 */
object ScannerStartup {

    const val MARKER_DEFAULT_IP_LISTS = "migration.default_ip_lists"
    const val MARKER_RETIRED_WARP_SCANS = "migration.retired_warp_scans"
    const val MARKER_RETIRED_SCAN_KINDS = "migration.retired_scan_kinds"
    const val MARKER_DEFAULT_RESOLVER_LISTS = "migration.default_resolver_lists"
    const val MARKER_WARP_MASQUE_RANGES = "migration.warp_masque_ranges"
    const val MARKER_LIST_SEEDS_NOV_2026 = "migration.list_seeds_2026_11"

    @JvmStatic
    fun start() {
        runOnIoDispatcher {
            try {
                ensureDefaults()
            } catch (e: Exception) {
                Logs.w("ScannerStartup", e)
            }
            try {
                EndpointSources.watch()
            } catch (e: Exception) {
                Logs.w("ScannerStartup", e)
            }
            IpListUpdater.schedule()
        }
    }

    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun ensureDefaults() {
        // Leftover cleanup runs on every call, before any marker is checked.
        IpListsRepo.purgeLeftovers()
        // Scan kinds 0 and 3 are removed, and the marker is set only when deleteRetiredScans
        // returns true, so a false result means another try on the next start.
        if (!marked(MARKER_RETIRED_SCAN_KINDS) &&
            IpScansRepo.deleteRetiredScans(listOf(0, 3))
        ) {
            mark(MARKER_RETIRED_SCAN_KINDS)
        }
        if (!marked(MARKER_RETIRED_WARP_SCANS) &&
            IpScansRepo.deleteRetiredScans(listOf(IpScan.Kind.Warp.code))
        ) {
            mark(MARKER_RETIRED_WARP_SCANS)
        }
        // On a fresh database ensureAll creates every default list, so the later migration markers
        // are set too and the function returns early; those migrations run only where this first
        // marker already existed.
        if (!marked(MARKER_DEFAULT_IP_LISTS)) {
            DefaultIpLists.ensureAll()
            mark(MARKER_DEFAULT_IP_LISTS)
            mark(MARKER_DEFAULT_RESOLVER_LISTS)
            mark(MARKER_WARP_MASQUE_RANGES)
            mark(MARKER_LIST_SEEDS_NOV_2026)
            return
        }
        if (!marked(MARKER_DEFAULT_RESOLVER_LISTS)) {
            DefaultIpLists.ensure("Iran DNS resolvers")
            DefaultIpLists.ensure("Russia DNS resolvers")
            mark(MARKER_DEFAULT_RESOLVER_LISTS)
        }
        if (!marked(MARKER_WARP_MASQUE_RANGES) && DefaultIpLists.migrateWarpMasqueRanges()) {
            mark(MARKER_WARP_MASQUE_RANGES)
        }
        if (!marked(MARKER_LIST_SEEDS_NOV_2026) && DefaultIpLists.migrateListSeedsNov2026()) {
            mark(MARKER_LIST_SEEDS_NOV_2026)
        }
    }

    /**
     * A marker counts as set whenever a row exists for its id, whatever its timestamp.
     */
    private fun marked(id: String): Boolean = SagerDatabase.markerDao.get(id) != null

    private fun mark(id: String) {
        // Stored with the time in seconds; the existence check keeps an existing marker's first
        // timestamp.
        if (!marked(id)) SagerDatabase.markerDao.put(MarkerEntity(id, System.currentTimeMillis() / 1000))
    }
}
