/*
 * Launches the IP list reload and the UI update as concurrent coroutines in the given scope, then
 * calls watch.
 */
package io.nekohasekai.sagernet.ui.iplist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IpListsLoadingJob(private val activity: IpListsActivity) {

    suspend fun load(scope: CoroutineScope) {
        scope.launch { activity.reloadIpLists() }
        scope.launch { updateIpListsUi(activity) }
        activity.watch()
    }
}
