package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase

/** Read-modify-write of one group's own fields, one writer at a time. */
object GroupFields {

    /**
     * Loads the group, lets [change] edit it and stores it. Listeners are not told; the caller
     * posts the update. Returns the stored group, or null when there is no such group.
     */
    fun update(groupId: Long, change: ProxyGroup.(ProxyGroup) -> Unit): ProxyGroup? = synchronized(this) {
        val group = SagerDatabase.groupDao.getById(groupId) ?: return null
        group.change(group)
        SagerDatabase.groupDao.update(group)
        group
    }
}
