/*
 * Saves a new or edited IP list and schedules updates once the save succeeds.
 */
package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListUpdater
import io.nekohasekai.sagernet.scan.IpListsRepo

internal fun storeCandidate(
            add: Boolean, candidate: IpList, writeEntries: Boolean, entries: List<IpListEntry>,
        ): Boolean {
            // When add is true, only addIpList decides the result and no entries are written.
            // Otherwise the entries are replaced only if saveHeader succeeds and writeEntries is
            // set.
            val ok = if (add) IpListsRepo.addIpList(candidate) else IpListsRepo.saveHeader(candidate) &&
                    (!writeEntries || IpListsRepo.replaceEntries(candidate.id, entries))
            // IpListUpdater.schedule runs only after a successful save.
            if (ok) IpListUpdater.schedule()
            return ok
        }
