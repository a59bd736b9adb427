package io.nekohasekai.sagernet.ui.iplist

import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.confirmAction
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpScansRepo
import io.nekohasekai.sagernet.ui.scan.ScanClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks to delete an IP list, naming the scans that use it as their base list and, for a scan
 * result, the scan that produced it. Refuses while that scan is still running.
 */
internal suspend fun IpListsActivity.deleteIpList(list: IpList, title: String) {
    // Ids of scans the scan client reports as running (finder runs excluded).
    val activeScans = if (list.role == IpList.Role.ScanResult) {
        // Only a scan result can have a producing scan, so other lists skip the running-scan
        // query.
        ScanClient.activeRuns().filter { it.running && !it.finder }.map { it.scanId }.toHashSet()
    } else emptySet()
    val scans = withContext(Dispatchers.IO) { IpScansRepo.getAllIpScans() }
    var message = getString(R.string.iplist_delete_question, list.name)
    val prunedBy = mutableListOf<String>()
    for (scan in scans) {
        if (scan.baseListId == list.id) prunedBy += scan.name
        // The base-list check comes before this skip, so every list role still gathers the scans
        // that use it.
        if (list.role != IpList.Role.ScanResult || scan.id != list.relatedTestId) continue
        // Deleting while the producing scan runs is refused, and the confirm dialog is never
        // shown.
        if (scan.id in activeScans) {
            message(title, getString(R.string.iplist_delete_scan_running, scan.name))
            return
        }
        message += "\n\n" + getString(R.string.iplist_delete_scan_result, scan.name)
    }
    if (prunedBy.isNotEmpty()) {
        message += "\n\n" +
            getString(R.string.iplist_delete_scan_targets, prunedBy.joinToString(", "))
    }
    // Nothing is deleted until the user confirms. The work then runs in lifecycleScope, tied to
    // this activity.
    confirmAction(this, title, message, R.string.iplist_delete) {
        lifecycleScope.launch { performDeleteIpList(list) }
    }
}
