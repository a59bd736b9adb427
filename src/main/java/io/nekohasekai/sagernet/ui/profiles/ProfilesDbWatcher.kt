package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.aidl.TrafficData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Tells the profile screen about database changes while [start]'s scope lives: [onProfiles] for
 * added, changed or removed profiles, [onGroups] for added or removed groups. A restart also
 * calls both once, for what changed while it was stopped.
 */
class ProfilesDbWatcher(
    private val onProfiles: () -> Unit,
    private val onGroups: () -> Unit,
) : ProfileManager.Listener, GroupRepo.Listener {

    fun start(scope: CoroutineScope, restarted: Boolean) {
        scope.launch {
            ProfileManager.addListener(this@ProfilesDbWatcher)
            GroupRepo.addListener(this@ProfilesDbWatcher)
            try {
                if (restarted) {
                    onGroups()
                    onProfiles()
                }
                awaitCancellation()
            } finally {
                ProfileManager.removeListener(this@ProfilesDbWatcher)
                GroupRepo.removeListener(this@ProfilesDbWatcher)
            }
        }
    }

    override suspend fun onAdd(entity: ProxyEntity) = onProfiles()

    override suspend fun onUpdated(entity: ProxyEntity, payloadChanged: Boolean) = onProfiles()

    override suspend fun onUpdated(data: List<TrafficData>) {}

    override suspend fun onRemoved(groupId: Long, entityId: Long) = onProfiles()

    override suspend fun groupAdd(group: ProxyGroup) = onGroups()

    override suspend fun groupUpdated(group: ProxyGroup) {}

    override suspend fun groupUpdated(groupId: Long) {}

    override suspend fun groupRemoved(groupId: Long) = onGroups()
}
