package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScansRepo

/**
 * All lists plus a scan-id → name map for scan-result lookups; the map is only filled when a
 * scan result is among the lists. Run off the main thread.
 */
internal fun loadIpLists(): Pair<List<IpList>, Map<Long, String>> {
    val lists = IpListsRepo.getAllIpLists()
    // Skips the scan query when no list shows a scan name.
    val scansById = if (lists.any { it.role == IpList.Role.ScanResult }) {
        // If two scans share an id, the later scan's name wins.
        IpScansRepo.getAllIpScans().associate { it.id to it.name }
    } else {
        emptyMap()
    }
    return lists to scansById
}
