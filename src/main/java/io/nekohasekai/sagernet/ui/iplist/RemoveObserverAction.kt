/*
 * Unregisters the given Room invalidation observer from the IP lists repository when remove is
 * called.
 */
package io.nekohasekai.sagernet.ui.iplist

import androidx.room.InvalidationTracker
import io.nekohasekai.sagernet.scan.IpListsRepo

class RemoveObserverAction(private val observer: InvalidationTracker.Observer) {
    fun remove() {
        IpListsRepo.removeObserver(observer)
    }
}
