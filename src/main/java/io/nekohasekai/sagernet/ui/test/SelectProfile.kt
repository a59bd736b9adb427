/*
 * Makes a profile the selected proxy and refreshes both the old and new entries.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import kotlinx.coroutines.CoroutineScope

internal class SelectProfile(private val profileId: Long) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val previous = DataStore.selectedProxy
        // Reselecting the current profile does nothing, so it causes no redundant refresh or
        // service reload.
        if (previous == profileId) return
        DataStore.selectedProxy = profileId
        ProfileManager.postUpdate(previous, true)
        ProfileManager.postUpdate(profileId, true)
        // The running service is only reloaded when it is in a stoppable state.
        if (DataStore.serviceState.canStop) SagerNet.reloadService()
    }
}
