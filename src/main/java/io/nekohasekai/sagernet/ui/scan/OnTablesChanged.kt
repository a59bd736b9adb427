/*
 * Waits out a burst of table invalidations, then reloads the scan row, the lists, or both,
 * depending on which table names were collected.
 */
package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.delay

private suspend fun ResolverScanActivity.ScanModel.onTablesChanged() {
    // Debounce: collect further invalidations before reloading.
    delay(300)
    val tables = synchronized(pendingTables) {
        val copy = pendingTables.toSet()
        pendingTables.clear()
        copy
    }
    if ("ip_scans" in tables) reloadRow()
    if ("ip_lists" in tables || "ip_list_entries" in tables) {
        // While this scan runs, the list reload is put off by setting listsStale.
        if (ScanClient.isRunning(scanId)) listsStale = true else reloadLists()
    }
}
