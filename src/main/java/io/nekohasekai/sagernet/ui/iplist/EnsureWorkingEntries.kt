/*
 * Reads the stored entries of the IP list with the given id.
 */
package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpListsRepo

internal suspend fun ensureWorkingEntries(id: Long) =
    IpListsRepo.getEntries(id)
