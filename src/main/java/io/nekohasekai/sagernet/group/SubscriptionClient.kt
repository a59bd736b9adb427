package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.httpGet
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ktx.readableMessage
import java.net.InetAddress
import io.nekohasekai.sagernet.outbound.import_.ProfileImport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The subscription side's work on a group's profiles. */
object SubscriptionClient {

    /**
     * Replaces the server name of each of the group's profiles [ids] by the first address it
     * resolves to. Returns one line per profile that failed, or "" when all resolved.
     */
    suspend fun resolveProfiles(groupId: Long, ids: List<Long>): String = withContext(Dispatchers.IO) {
        val errors = ArrayList<String>()
        for (entity in ProfileManager.getProfiles(ids)) {
            if (entity.groupId != groupId) continue
            val bean = entity.outbound
            val host = bean.server
            if (host.isEmpty() || host.isIpAddress()) continue
            try {
                bean.server = InetAddress.getAllByName(host).first().hostAddress!!
                ProfileManager.updateProfile(entity.putOutbound(bean))
            } catch (e: Exception) {
                errors.add("${entity.displayName()}: ${e.readableMessage}")
            }
        }
        errors.joinToString("\n")
    }

    /** A running update: [stage] is a short word for the profiles screen. */
    data class Progress(val stage: String)

    private val progress = MutableStateFlow<Map<Long, Progress>>(emptyMap())

    /** Groups being updated, with how far each has got. */
    val states: StateFlow<Map<Long, Progress>> get() = progress

    private fun report(groupId: Long, stage: String?) {
        progress.value = if (stage == null) progress.value - groupId
        else progress.value + (groupId to Progress(stage))
    }

    /** Queues an update of subscription [groupId] started by the user. */
    fun refreshGroup(groupId: Long, interactive: Boolean) =
        SubscriptionQueue.refreshGroup(groupId, interactive, userInitiated = true)

    /** The last update's outcome per group. */
    val results = HashMap<Long, ReconcilePlan>()

    /** Why the last update the user started failed, per group, until an update succeeds. */
    val failures = MutableStateFlow<Map<Long, String>>(emptyMap())

    /**
     * Fetches the group's link, parses and filters the profiles, reconciles them with the stored
     * ones and stores the result. Returns the plan, or null when the group is not a subscription
     * or the fetch gave nothing.
     */
    suspend fun update(groupId: Long, interactive: Boolean, userInitiated: Boolean): ReconcilePlan? =
        withContext(Dispatchers.IO) {
            val group = GroupRepo.get(groupId) ?: return@withContext null
            if (!group.isSubscription) return@withContext null
            try {
                report(groupId, "fetch")
                val response = httpGet(group.url.trim(), RequestIdentity.resolve(group).options())
                if (!response.ok) {
                    Logs.w("${group.displayName()}: ${response.error}")
                    if (userInitiated) failures.value += groupId to response.error
                    return@withContext null
                }
                report(groupId, "parse")
                val text = String(response.data, Charsets.UTF_8)
                val result = ProfileImport.parse(
                    text,
                    SettingsMapper.xrayVlessPreference(),
                    SettingsMapper.buildContext(),
                )
                result.messages.forEach { Logs.w("${group.displayName()}: $it") }
                if (result.outbounds.isEmpty()) return@withContext null
                val filter = SubscriptionNameFilter.Filter(group.subOptions, group.displayName())
                val verdicts = SubscriptionCountryVerdicts.INSTANCE.load(groupId)
                val fetched = result.outbounds.filter {
                    filter.admits(it, verdicts[identity(it.type, it.displayAddress())] ?: "")
                }
                report(groupId, "store")
                val members = ProfileManager.members(groupId)
                val routeNames = SubscriptionRouteRebind.referencedNames(members)
                val plan = reconcile(
                    members.map {
                        OldEntry(it.id, it.outboundJson, identity(it.type, it.displayAddress()), it.displayName(), it.name.orEmpty())
                    },
                    fetched.map { outbound ->
                        NewEntry(outbound.displayName()).apply {
                            content = ProxyEntity().putOutbound(outbound).outboundJson
                            contentKnown = true
                            identity = identity(outbound.type, outbound.displayAddress())
                            name = outbound.name
                        }
                    },
                )
                val byId = members.associateBy { it.id }
                val changed = ArrayList<Long>()
                for ((index, outbound) in fetched.withIndex()) {
                    val id = plan.order[index]
                    if (id > 0) {
                        if (id in plan.updates) {
                            ProfileManager.updateProfile(byId.getValue(id).putOutbound(outbound))
                            changed.add(id)
                        }
                    } else {
                        val created = ProfileManager.createProfile(groupId, ProxyEntity().putOutbound(outbound))
                        plan.order[index] = created.id
                        changed.add(created.id)
                    }
                }
                if (plan.stale.isNotEmpty()) ProfileManager.batchDeleteProfiles(plan.stale)
                SubscriptionRouteRebind.rebind(groupId, routeNames.keys, routeNames)
                group.subLastUpdate = System.currentTimeMillis() / 1000
                // The interval the server asks for, in hours; the scheduler follows it if told to.
                group.subMetadata.serverInterval = response.headers["profile-update-interval"]?.trim()?.toIntOrNull() ?: 0
                GroupRepo.update(group)
                // After the group is stored: the import may point the group at a new route.
                SubscriptionRoute.importRoute(
                    groupId,
                    SubscriptionRoute.valueOf(response.headers[SubscriptionRoute.HEADER].orEmpty().trim(), text),
                )
                results[groupId] = plan
                failures.value -= groupId
                if (changed.isNotEmpty() || plan.stale.isNotEmpty()) {
                    SubscriptionQueue.notifyChanged(groupId, changed + plan.stale)
                }
                plan
            } finally {
                report(groupId, null)
            }
        }

    /** What identifies a server across updates. */
    private fun identity(type: String, address: String) = "$type://$address"

    /**
     * Pairs the fetched entries with the stored ones: the same content first, then the same
     * identity (server), then the same name. Paired entries keep their id (updated when the
     * content differs); unpaired fetched ones are added, unpaired stored ones are stale.
     * [ReconcilePlan.order] gets one id per fetched entry, -1 for an entry to add.
     */
    fun reconcile(old: List<OldEntry>, fresh: List<NewEntry>): ReconcilePlan {
        val plan = ReconcilePlan()
        val unused = LinkedHashMap<Long, OldEntry>()
        for (entry in old) unused[entry.id] = entry
        fun take(entry: NewEntry, match: (OldEntry) -> Boolean) {
            if (entry.id > 0) return
            val found = unused.values.firstOrNull(match) ?: return
            unused.remove(found.id)
            entry.id = found.id
            entry.reused = true
        }
        for (entry in fresh) take(entry) { entry.contentKnown && it.content == entry.content }
        for (entry in fresh) take(entry) { it.identity.isNotEmpty() && it.identity == entry.identity }
        for (entry in fresh) {
            if (entry.name.isEmpty() || entry.id > 0) continue
            take(entry) { it.name == entry.name }
            if (entry.reused && entry.id > 0) entry.byName = true
        }
        val oldById = old.associateBy { it.id }
        for (entry in fresh) {
            plan.order.add(entry.id)
            if (!entry.reused) {
                plan.added.add(entry.display)
            } else if (oldById.getValue(entry.id).content != entry.content) {
                plan.updates.add(entry.id)
                plan.updated.add(entry.display)
            }
        }
        for (entry in unused.values) {
            plan.stale.add(entry.id)
            plan.deleted.add(entry.display)
        }
        return plan
    }
}
