package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

// Rebinds routing references by UI label: a node's label (profile alias or
// subscription remark) is treated as stable across subscription updates. For
// each referenced old id we find a single profile in the group with the same
// name and repoint the refs to its id. This is conservative:
//   - names must be unique among the group's profiles (no guessing);
//   - on collision (two profiles, same label) we skip.
object SubscriptionRouteRebind {

    /**
     * Rebinds referenced outbounds whose label matches exactly one profile of
     * the group; labels shared by several profiles are skipped.
     *
     * [oldIds] are the outbound ids referenced before the refresh, [names]
     * their labels; ids without a label are ignored.
     *
     * All route updates run in one database transaction.
     */
    fun rebind(
        groupId: Long, oldIds: Collection<Long>, names: Map<Long, String>,
    ) {
        // Ids without a label can't be matched by name, so they are dropped; with none left, no
        // transaction is opened.
        val candidates = oldIds.filterNot { names[it].isNullOrBlank() }
        if (candidates.isEmpty()) return

        // label -> current id; labels must be unique for an old ref to
        // resolve to exactly one profile.
        val newByName = HashMap<String, Long>()
        val duplicates = HashSet<String>()
        for (entity in ProfileManager.members(groupId)) {
            // Autoselector members never become rebind targets, and their labels can't cause a
            // collision.
            if (entity.type == "autoselector") continue
            val label = entity.displayName()
            // A non-null result from put means another profile already holds this label. The map
            // keeps the last id, but the duplicates set keeps it from being used.
            if (newByName.put(label, entity.id) != null) duplicates.add(label)
        }

        var rebound = 0
        val affected = ArrayList<Long>()
        val routeDao = SagerDatabase.routeDao
        SagerDatabase.instance.runInTransaction {
            for (oldId in candidates) {
                // getValue can't fail here, because every candidate passed the non-blank label
                // filter above.
                val name = names.getValue(oldId)
                // Key missing (subscription dropped the node) or ambiguous
                // (identical names): no guessing, leave the ref as it is.
                if (name in duplicates) continue
                val newId = newByName[name] ?: continue
                // n counts the rows changed in rule and default outbounds; rows already on newId
                // are still counted if the DAO counts them.
                val n = routeDao.replaceRuleOutbound(oldId, newId) +
                        routeDao.replaceDefaultOutbound(oldId, newId)
                if (n > 0) affected.add(oldId)
                rebound += n
            }
        }
        if (rebound > 0) Logs.i(
            app.getString(R.string.subs_routes_rebound, rebound)
        )
        // If a rebound outbound is used by the running config, the group
        // needs a reload.
        if (affected.isNotEmpty() && affected.any {
                // The check is made with the old ids that had at least one row changed.
                ProfileManager.runningUses(it)
            }) SubscriptionQueue.reloadNeeded(groupId)
    }

    /**
     * Labels of the outbounds referenced by routing before a refresh, so a
     * post-refresh rebind can remap the references.
     */
    fun referencedNames(beforeLogicals: List<ProxyEntity>): Map<Long, String> {
        val routeDao = SagerDatabase.routeDao
        // Only ids that routing still references get a label, so rebind has nothing to do when
        // this is empty.
        val refIds = routeDao.referencedOutboundIds().toHashSet()
        if (refIds.isEmpty()) return emptyMap()
        val names = HashMap<Long, String>()
        for (logical in beforeLogicals) {
            // Labels are captured from the pre-refresh profiles, because the refresh may replace
            // them with new ids.
            if (logical.id in refIds) names[logical.id] = logical.displayName()
        }
        return names
    }
}
