package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.aidl.TrafficData

/** Profiles: reads, writes, order and pins within a group, and the listeners told about changes. */
object ProfileManager {

    interface Listener {
        suspend fun onAdd(entity: ProxyEntity)
        suspend fun onUpdated(entity: ProxyEntity, payloadChanged: Boolean)
        suspend fun onUpdated(data: List<TrafficData>)
        suspend fun onRemoved(groupId: Long, entityId: Long)
    }

    /** What [getProfiles] hands back for each profile found. */
    interface ProfileResult

    /** Of the profiles asked to be deleted: those [deleted], and those [kept] because they are in use. */
    class BatchResult(val kept: List<Long>, val deleted: List<Long>)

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

    fun getProfile(id: Long): ProxyEntity? = if (id <= 0L) null else SagerDatabase.proxyDao.getById(id)

    /** The profiles found of [ids], in the order of [ids]; 500 ids per query. */
    fun getProfiles(ids: List<Long>): List<ProxyEntity> {
        if (ids.isEmpty()) return emptyList()
        val byId = HashMap<Long, ProxyEntity>()
        for (chunk in ids.distinct().chunked(500)) {
            SagerDatabase.proxyDao.getEntities(chunk).associateByTo(byId) { it.id }
        }
        return ids.mapNotNull { byId[it] }
    }

    /** The ids of the group's profiles, in list order. */
    fun memberIds(groupId: Long): List<Long> = SagerDatabase.proxyDao.getIdsByGroup(groupId)

    fun members(groupId: Long): List<ProxyEntity> = SagerDatabase.proxyDao.getByGroup(groupId)

    /** Adds [profile] at the end of its group. */
    suspend fun createProfile(groupId: Long, profile: ProxyEntity): ProxyEntity {
        profile.groupId = groupId
        profile.userOrder = SagerDatabase.proxyDao.nextOrder(groupId)
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        each { it.onAdd(profile) }
        GroupSort.repositionLater(mapOf(groupId to listOf(profile.id)), SortInput.MEMBERSHIP)
        return profile
    }

    suspend fun updateProfile(profile: ProxyEntity) {
        SagerDatabase.proxyDao.updateProxy(profile)
        postUpdate(profile, false)
    }

    suspend fun postUpdate(profile: ProxyEntity, payloadChanged: Boolean) =
        each { it.onUpdated(profile, payloadChanged) }

    suspend fun postUpdate(profileId: Long, payloadChanged: Boolean = false) {
        postUpdate(getProfile(profileId) ?: return, payloadChanged)
    }

    suspend fun postTraffic(data: List<TrafficData>) = each { it.onUpdated(data) }

    /** The profile the running service uses, or 0 while it is stopped. */
    fun runningProfileId(): Long =
        if (DataStore.serviceState.started) DataStore.currentProfile else 0L

    /** Whether the running service connects through profile [id]: as its profile or as a hop. */
    fun runningUses(id: Long): Boolean {
        val running = runningProfileId()
        if (running <= 0L || id <= 0L) return false
        if (running == id) return true
        val group = getProfile(running)?.let { GroupRepo.get(it.groupId) } ?: return false
        return group.frontProxyId == id || group.landingProxyId == id
    }

    /** A profile of group [groupId] the running service uses changed: the service reloads. */
    suspend fun noteRestartNeeded(groupId: Long) {
        GroupRepo.postReload(groupId)
        if (DataStore.serviceState.canStop) DataStore.baseService?.reload()
    }

    suspend fun deleteProfile(groupId: Long, profileId: Long) {
        deleteLocked(listOf(profileId))
        each { it.onRemoved(groupId, profileId) }
    }

    suspend fun deleteProfiles(profiles: List<ProxyEntity>) {
        deleteLocked(profiles.map { it.id })
        for (profile in profiles) each { it.onRemoved(profile.groupId, profile.id) }
    }

    /**
     * Deletes [ids], except the profile the service is running, which is kept. With [notify] the
     * listeners hear of each removal.
     */
    suspend fun batchDeleteProfiles(ids: List<Long>, notify: Boolean = true): BatchResult {
        val running = runningProfileId()
        val kept = ids.filter { running > 0L && it == running }
        val doomed = ids.filter { it !in kept }
        val groups = SagerDatabase.instance.runInTransaction<Map<Long, Long>> {
            val groups = getProfiles(doomed).associate { it.id to it.groupId }
            deleteLocked(doomed)
            groups
        }
        if (notify) for ((id, groupId) in groups) each { it.onRemoved(groupId, id) }
        return BatchResult(kept, groups.keys.toList())
    }

    /** Deletes the profiles, closes the gaps in their groups and drops them as pins and hops. */
    private fun deleteLocked(ids: List<Long>) = SagerDatabase.instance.runInTransaction {
        for (profile in getProfiles(ids).sortedByDescending { it.userOrder }) {
            SagerDatabase.proxyDao.deleteById(profile.id)
            SagerDatabase.proxyDao.closeGap(profile.groupId, profile.userOrder)
            val pinned = pinnedOf(profile.groupId)
            if (profile.id in pinned) setPinned(profile.groupId, pinned - profile.id)
            for (group in SagerDatabase.groupDao.allIds()) {
                SagerDatabase.groupDao.clearFrontProxy(group, profile.id)
                SagerDatabase.groupDao.clearLandingProxy(group, profile.id)
            }
        }
    }

    suspend fun clearTestResults(ids: List<Long>) {
        for (chunk in ids.chunked(500)) SagerDatabase.proxyDao.clearTestResults(chunk)
    }

    fun resetTraffic(ids: LongArray) {
        SagerDatabase.proxyDao.resetTraffic(ids)
    }

    private fun pinnedOf(groupId: Long): List<Long> =
        ProxyGroup.parsePinned(SagerDatabase.groupDao.pinnedJson(groupId)).toList()

    private fun setPinned(groupId: Long, pinned: List<Long>) {
        SagerDatabase.groupDao.setPinnedJson(groupId, ProxyGroup.pinnedToJson(pinned))
    }

    /**
     * Gives the profiles the places of [order]: the i-th id of [order] takes the i-th smallest
     * user order of [current] (the group's positions), so only profiles that move are written.
     */
    fun writeOrder(current: List<ProfilePosition>, order: List<Long>) {
        val slots = current.map { it.userOrder }.sorted()
        val now = current.associate { it.id to it.userOrder }
        order.forEachIndexed { index, id ->
            val slot = slots.getOrNull(index) ?: ((slots.lastOrNull() ?: 0L) + index - slots.size + 1)
            if (now[id] != slot) SagerDatabase.proxyDao.setUserOrder(id, slot)
        }
    }

    /** Moves the group's members into [order] (ids of the group), in one transaction. */
    private fun reorderLocked(groupId: Long, order: List<Long>): Boolean {
        val current = SagerDatabase.proxyDao.getPositionsByGroup(groupId)
        if (current.map { it.id } == order) return false
        writeOrder(current, order)
        return true
    }

    /** Saves the current arrangement of the group as its custom order. Call in a transaction. */
    fun saveArrangementLocked(group: ProxyGroup) {
        SagerDatabase.groupDao.setCustomOrderJson(group.id, ProxyGroup.customOrderToJson(memberIds(group.id)))
    }

    /**
     * Arranges the group by its saved custom order: pins first, then the members in custom order,
     * then members the custom order does not know, as they are. Call in a transaction.
     * @return whether the order changed.
     */
    fun arrangeLocked(group: ProxyGroup): Boolean {
        val ids = memberIds(group.id)
        val custom = ProxyGroup.parsePinned(SagerDatabase.groupDao.getCustomOrderJson(group.id)).toList()
        if (custom.isEmpty()) return false
        val pinned = pinnedOf(group.id).filter { it in ids }
        val rank = custom.withIndex().associate { it.value to it.index }
        val rest = ids.filter { it !in pinned }
        val known = rest.filter { it in rank }.sortedBy { rank.getValue(it) }
        val unknown = rest.filter { it !in rank }
        return reorderLocked(group.id, pinned + known + unknown)
    }

    /**
     * Puts the pins at the head of the group, in pin order, and drops pins of profiles no longer
     * in it. @return whether anything changed.
     */
    fun normalizePins(groupId: Long): Boolean = SagerDatabase.instance.runInTransaction<Boolean> {
        val ids = memberIds(groupId)
        val stored = pinnedOf(groupId)
        val pinned = stored.filter { it in ids }
        var changed = false
        if (pinned != stored) {
            setPinned(groupId, pinned)
            changed = true
        }
        if (reorderLocked(groupId, pinned + ids.filter { it !in pinned })) changed = true
        changed
    }

    /** Pins [ids] of the group: they join the end of the pinned head. */
    suspend fun pinProfiles(groupId: Long, ids: List<Long>) {
        SagerDatabase.instance.runInTransaction {
            val members = memberIds(groupId)
            val pinned = pinnedOf(groupId).filter { it in members }
            val added = members.filter { it in ids && it !in pinned }
            val newPinned = pinned + added
            setPinned(groupId, newPinned)
            reorderLocked(groupId, newPinned + members.filter { it !in newPinned })
        }
        GroupRepo.postUpdate(groupId)
        GroupRepo.postReload(groupId)
    }

    /** Unpins [ids] of the group: they follow the pinned head; a sorted group sorts them in. */
    suspend fun unpinProfiles(groupId: Long, ids: List<Long>) {
        SagerDatabase.instance.runInTransaction {
            val members = memberIds(groupId)
            val pinned = pinnedOf(groupId).filter { it in members }
            val newPinned = pinned.filter { it !in ids }
            setPinned(groupId, newPinned)
            val released = pinned.filter { it in ids }
            reorderLocked(groupId, newPinned + released + members.filter { it !in pinned })
        }
        val group = GroupRepo.get(groupId)
        if (group != null && group.keepsSorted()) GroupSort.repositionLater(mapOf(groupId to ids), SortInput.MEMBERSHIP)
        GroupRepo.postUpdate(groupId)
        GroupRepo.postReload(groupId)
    }

    /** Moving by hand ends a group's kept order: it switches to its own (raw) order first. */
    private suspend fun leaveSortedOrder(groupId: Long) {
        val group = GroupRepo.get(groupId) ?: return
        if (group.keepsSorted()) GroupSort.setSort(groupId, GroupSortAction())
    }

    /**
     * Moves profile [id] next to [target]: after it when [after], else before it. The profile is
     * pinned when it lands inside the pinned head (or just below it, if it was pinned).
     */
    suspend fun moveProfile(groupId: Long, id: Long, target: Long, after: Boolean) {
        val pinnedBefore = pinnedOf(groupId)
        val order = memberIds(groupId).filter { it != id }.toMutableList()
        val targetIndex = order.indexOf(target)
        if (targetIndex < 0 || id !in memberIds(groupId)) return
        val index = if (after) targetIndex + 1 else targetIndex
        val others = pinnedBefore.filter { it != id && it in order }
        val pinned = index < others.size || (index == others.size && id in pinnedBefore)
        if (!pinned) leaveSortedOrder(groupId)
        SagerDatabase.instance.runInTransaction {
            val members = memberIds(groupId).filter { it != id }.toMutableList()
            val at = members.indexOf(target).let { if (it < 0) members.size else if (after) it + 1 else it }
            members.add(at, id)
            val newPinned = if (pinned) members.take(others.size + 1).filter { it in others || it == id } else others
            setPinned(groupId, newPinned)
            reorderLocked(groupId, newPinned + members.filter { it !in newPinned })
        }
        if (pinned != (id in pinnedBefore)) GroupRepo.postUpdate(groupId)
        GroupRepo.postReload(groupId)
    }

    /** Swaps profile [id] with its neighbour [step] places away (-1 up, +1 down) within its pin class. */
    suspend fun swapProfile(groupId: Long, id: Long, step: Int) {
        val pinned = pinnedOf(groupId)
        if (id !in pinned) leaveSortedOrder(groupId)
        val moved = SagerDatabase.instance.runInTransaction<Boolean> {
            val members = memberIds(groupId).toMutableList()
            val from = members.indexOf(id)
            val to = from + step
            if (from < 0 || to !in members.indices || (members[to] in pinned) != (id in pinned)) {
                return@runInTransaction false
            }
            members[from] = members[to].also { members[to] = id }
            if (id in pinned) setPinned(groupId, members.filter { it in pinned })
            reorderLocked(groupId, members)
        }
        if (moved) GroupRepo.postReload(groupId)
    }
}
