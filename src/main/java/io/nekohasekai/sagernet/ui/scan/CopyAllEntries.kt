/*
 * Returns the entries of list listId in the order that allSorted gives for the given sorting pair.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpListEntry

private suspend fun ResolverScanActivity.ScanModel.copyAllEntries(listId: Long, sorting: Pair<SortBy, Boolean>): List<IpListEntry> {
    return allSorted(listId, sorting)
}
