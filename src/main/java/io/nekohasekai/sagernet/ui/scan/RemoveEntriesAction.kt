/*
 * Removes the given entries from list listId through IpListsRepo, returning its Int result.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo

internal fun removeEntriesAction(listId: Long, entries: List<IpListEntry>): Int =
  IpListsRepo.removeEntries(listId, entries)
