package io.nekohasekai.sagernet.database

/**
 * Route profiles: which one is in use and who owns which. (The members that hand out the route
 * model, `route.RouteProfile`, come with that model.)
 */
object RouteManager {

    /** The route profiles imported by subscription group [gid]. */
    fun ownedBy(gid: Long): List<Long> = SagerDatabase.routeDao.ownedBy(gid)

    /** The name of route profile [id]; "" when there is none. */
    fun profileName(id: Long): String = SagerDatabase.routeDao.getProfile(id)?.name.orEmpty()

    /** The route profile the running service uses; 0 while it is stopped. */
    fun runningRouteId(): Long = if (DataStore.serviceState.started) DataStore.runningRouteId else 0L

    /** The route a profile of group [gid] starts with: the group's own route, else the selected one. */
    fun routeIdFor(gid: Long): Long {
        val own = GroupRepo.get(gid)?.routeId ?: -1L
        return if (own > 0L && SagerDatabase.routeDao.isUsable(own)) own else DataStore.currentRouteId
    }

    /** The route in effect: the running one, else the one the selected profile would start with. */
    fun activeRouteId(): Long {
        runningRouteId().takeIf { it > 0L }?.let { return it }
        val group = ProfileManager.getProfile(DataStore.selectedProxy)?.groupId ?: return DataStore.currentRouteId
        return routeIdFor(group)
    }

    /** The group of the running profile when that group runs its own route (so a switch keeps it). */
    fun groupKeepingRunningRoute(): ProxyGroup? {
        val running = ProfileManager.getProfile(ProfileManager.runningProfileId()) ?: return null
        val group = GroupRepo.get(running.groupId) ?: return null
        return group.takeIf { routeIdFor(it.id) != DataStore.currentRouteId }
    }
}
