/*
 * Unregisters a Room invalidation observer from IpListsRepo so that it stops getting table
 * changes.
 */
package io.nekohasekai.sagernet.ui.scan

import androidx.room.InvalidationTracker

import io.nekohasekai.sagernet.scan.IpListsRepo

private suspend fun removeListsObserver(observer: InvalidationTracker.Observer) {
    IpListsRepo.removeObserver(observer)
}
