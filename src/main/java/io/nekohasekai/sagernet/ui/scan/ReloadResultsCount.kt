/*
 * Refreshes a list's entry count through out parameters and, only when the count changed and is
 * positive, loads up to 50000 entries.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo

import kotlin.jvm.internal.Ref

private suspend fun reloadResultsCount(count: Ref.IntRef, listId: Long, unchanged: Ref.BooleanRef, known: Int, entries: Ref.ObjectRef<List<IpListEntry>>) {
    count.element = if (listId >= 0) IpListsRepo.entryCount(listId) else 0
    unchanged.element = count.element == known
    if (!unchanged.element && count.element > 0) {
        entries.element = IpListsRepo.getEntries(listId, 0, 50000)
        // A page shorter than 50000 gives the exact count, while a full page keeps the larger
        // value, so a count of 60000 with a page of 50000 stays 60000.
        count.element = if (entries.element.size < 50000) entries.element.size else maxOf(count.element, entries.element.size)
    }
}
