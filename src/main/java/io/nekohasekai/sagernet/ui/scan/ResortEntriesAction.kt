/*
 * Delegates sorting of entries by column and direction to ResolverScanActivity.sortEntries.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpListEntry

internal fun resortEntriesAction(entries: List<IpListEntry>, column: Int, descending: Boolean) =
  ResolverScanActivity.sortEntries(entries, column, descending)
