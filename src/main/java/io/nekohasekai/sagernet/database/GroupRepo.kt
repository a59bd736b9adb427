package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app

/** Groups: reads, writes, and the listeners told about changes. */
object GroupRepo {

    interface Listener {
        suspend fun groupAdd(group: ProxyGroup)
        suspend fun groupUpdated(group: ProxyGroup)
        suspend fun groupUpdated(groupId: Long)
        suspend fun groupRemoved(groupId: Long)
    }

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private suspend fun each(block: suspend (Listener) -> Unit) {
        for (listener in synchronized(listeners) { listeners.toList() }) block(listener)
    }

    fun get(id: Long): ProxyGroup? = SagerDatabase.groupDao.getById(id)

    /** Every group, in display order. */
    fun all(): List<ProxyGroup> = SagerDatabase.groupDao.allGroups()

    fun ids(): List<Long> = SagerDatabase.groupDao.allIds()

    /** Stores a new group at the end of the list and tells the listeners. */
    suspend fun add(group: ProxyGroup): ProxyGroup {
        group.displayOrder = SagerDatabase.groupDao.nextDisplayOrder()
        group.id = SagerDatabase.groupDao.insert(group)
        each { it.groupAdd(group) }
        return group
    }

    suspend fun update(group: ProxyGroup) {
        SagerDatabase.groupDao.update(group)
        postUpdate(group)
    }

    /** Deletes the group with its profiles (the profiles go by cascade). */
    suspend fun delete(groupId: Long) {
        SagerDatabase.groupDao.deleteById(groupId)
        each { it.groupRemoved(groupId) }
    }

    /** Stores [ids] (group ids) in this display order. */
    fun setDisplayOrder(ids: List<Long>) {
        SagerDatabase.instance.runInTransaction {
            ids.forEachIndexed { index, id ->
                SagerDatabase.groupDao.setDisplayOrder(id, index + 1L)
            }
        }
    }

    /** Tells the listeners the group's settings changed. */
    suspend fun postUpdate(group: ProxyGroup) = each { it.groupUpdated(group) }

    suspend fun postUpdate(groupId: Long) {
        val group = get(groupId) ?: return
        postUpdate(group)
    }

    /** Tells the listeners the group's profiles changed (added, removed, moved). */
    suspend fun postReload(groupId: Long) = each { it.groupUpdated(groupId) }

    /**
     * The warning shown before removing the profiles [ids]: the groups (other than
     * [excludeGroup]) that connect through one of them as front or landing proxy, or "".
     */
    fun hopWarning(ids: Collection<Long>, excludeGroup: Long = 0L): String {
        if (ids.isEmpty()) return ""
        val set = ids.toHashSet()
        val names = all().filter {
            it.id != excludeGroup && (it.frontProxyId in set || it.landingProxyId in set)
        }.map { it.displayName() }
        if (names.isEmpty()) return ""
        return "\n\n" + app.getString(R.string.group_hop_warning, names.joinToString(", "))
    }
}
