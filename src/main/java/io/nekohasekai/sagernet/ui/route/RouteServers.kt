/*
 * Builds the route server choices as (profile id, "[group] name") pairs across all groups, leaving
 * out autoselector profiles, and caches the list. The first list() call registers a Room observer
 * on the profiles and groups tables, and any change there runs release() to clear the cache. A
 * generation counter stops a list built before a release from being stored afterwards.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.room.InvalidationTracker
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.outbound.OutboundFactory

object RouteServers {
    @Volatile
    private var cached: List<Pair<Long, String>>? = null
    /**
     * Bumped by release(); list() snapshots it before building and stores the result only if it is
     * unchanged.
     */
    private var generation = 0L
    private val registration = Any()
    /**
     * Guarded by registration; stays false after a failed registration, so the next list()
     * retries.
     */
    private var observing = false

    fun list(): List<Pair<Long, String>> {
        val alive = observe()
        cached?.let { return it }
        val generation = synchronized(this) { this.generation }
        val cache = HashMap<String, Boolean>()
        val servers = ArrayList<Pair<Long, String>>()
        SagerDatabase.groupDao.allGroups().forEach { group ->
            val prefix = "[${group.displayName()}] "
            val profiles = SagerDatabase.proxyDao.getNamesByGroup(group.id).filter {
                it.type != "autoselector"
            }
            // Profiles with an empty stored name, or whose type's OutboundFactory instance is
            // invalid, get their label from names(); the invalid check is computed once per type
            // per call.
            val names = profiles.filter {
                it.name.isNullOrEmpty() ||
                    cache.getOrPut(it.type) { OutboundFactory.newByType(it.type).invalid }
            }
            val labels = names(names.map { it.id })
            profiles.forEach { profile ->
                val name = labels[profile.id] ?: profile.name.takeIf { !it.isNullOrEmpty() } ?: return@forEach
                servers.add(profile.id to prefix + name)
            }
        }
        // Only publish the result if no release happened while it was being built.
        if (alive) synchronized(this) {
            if (this.generation == generation) cached = servers
        }
        return servers
    }

    fun label(id: Long): String? {
        // Null when either the profile or its group no longer exists.
        val profile = ProfileManager.getProfile(id) ?: return null
        val group = SagerDatabase.groupDao.getById(profile.groupId) ?: return null
        return "[${group.displayName()}] ${profile.displayName()}"
    }

    fun names(ids: Collection<Long>): Map<Long, String> {
        // Drops non-positive ids and duplicates; an empty result skips the database query.
        val unique = ids.filter { it > 0L }.distinct()
        if (unique.isEmpty()) return emptyMap()
        return ProfileManager.getProfiles(unique).associate { it.id to it.displayName() }
    }

    fun release() {
        synchronized(this) {
            generation++
            cached = null
        }
    }

    private fun observe(): Boolean {
        synchronized(registration) {
            if (!observing) {
                observing = try {
                    SagerDatabase.instance.invalidationTracker.addObserver(
                        object : InvalidationTracker.Observer("profiles", "groups") {
                            override fun onInvalidated(tables: Set<String>) = release()
                        }
                    )
                    true
                } catch (e: Exception) {
                    Logs.w(e)
                    false
                }
            }
            return observing
        }
    }
}
