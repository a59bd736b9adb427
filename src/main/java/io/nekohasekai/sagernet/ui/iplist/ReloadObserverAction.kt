/*
 * Registers a repository observer that, whatever tables changed, offers one signal on the
 * activity's reloads channel without suspending.
 */
package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.scan.IpListsRepo

class ReloadObserverAction(private val activity: IpListsActivity) {
    fun observe() = IpListsRepo.addObserver(::reloadSignal)

    private fun reloadSignal(tables: Set<String>) {
        activity.reloads.trySend(Unit)
    }
}
