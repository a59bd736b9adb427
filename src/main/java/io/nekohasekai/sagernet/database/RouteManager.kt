package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.route.RouteDns
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RuleSetCatalog
import java.io.File

/**
 * Route profiles: which one is in use and who owns which, and the route model
 * ([RouteProfile]) read from and written to `route_profiles`/`route_rules`. Rules fetched from a
 * remote URL are kept as JSON in `remote_rules`.
 */
object RouteManager {

    /** Every stored route profile in display order. */
    fun all(): List<RouteProfile> = SagerDatabase.routeDao.allProfiles().map { load(it) }

    /** The stored profiles that can be selected (raw routes are not run). */
    fun usable(): List<RouteProfile> = all().filter { !it.is_raw }

    fun get(id: Long): RouteProfile? = SagerDatabase.routeDao.getProfile(id)?.let { load(it) }

    /** The selected route profile; the first usable one, else the default, when that is gone. */
    fun current(): RouteProfile =
        get(DataStore.currentRouteId)?.takeIf { !it.is_raw } ?: usable().firstOrNull() ?: RouteProfile.defaultProfile()

    /** Stores [profile] with its rules (a new one when its id is 0) and returns its id. */
    fun save(profile: RouteProfile): Long {
        val dao = SagerDatabase.routeDao
        val remote = profile.rules.filter { it.remote }
        val entity = RouteProfileEntity(
            id = profile.id, name = profile.name, defaultOutboundId = profile.default_outbound_id,
            isRemote = profile.is_remote, remoteUrl = profile.remote_url, autoUpdate = profile.auto_update,
            remoteLastUpdate = profile.remote_last_update, isRaw = profile.is_raw, rawRoute = profile.raw_route,
            preventModifications = profile.prevent_modifications, endpointProfileIds = profile.endpoint_profile_ids,
            innerHopEndpointIds = profile.inner_hop_endpoint_ids, dnsJson = profile.dns?.toJson()?.toCompact().orEmpty(),
            customDns = profile.custom_dns, sourceGid = profile.source_gid,
            remoteRules = if (remote.isEmpty()) null else JsonArray().also { a -> remote.forEach { a.add(it.toJson()) } }.toCompact(),
            displayOrder = profile.display_order,
        )
        if (profile.id > 0L && dao.getProfile(profile.id) != null) {
            dao.updateProfile(entity)
        } else {
            entity.id = 0L
            entity.displayOrder = dao.nextDisplayOrder()
            profile.id = dao.insertProfile(entity)
            profile.display_order = entity.displayOrder
        }
        dao.deleteRules(profile.id)
        dao.insertRules(profile.rules.filter { !it.remote }.mapIndexed { i, r -> toEntity(profile.id, i, r) })
        return profile.id
    }

    /** The rule sets rules may name: the list the repository refresh stored, else none. */
    fun catalog(): RuleSetCatalog {
        val file = File(app.filesDir, CATALOG_FILE)
        if (!file.isFile) return RuleSetCatalog(emptyList())
        val list = runCatching { JsonInput.parseValue(file.readText()) as? JsonArray }.getOrNull() ?: JsonArray()
        return RuleSetCatalog(list.filterIsInstance<JsonObject>().map {
            RuleSetCatalog.Entry(it.string("tag"), it.string("url"), it.string("format").ifEmpty { "binary" })
        })
    }

    const val CATALOG_FILE = "rule_sets.json"

    /** Looks up a route profile id by its name (the inverse of [profileName]). */
    fun profileIdResolver(): (String) -> Long? = { name ->
        SagerDatabase.routeDao.allProfiles().firstOrNull { it.name == name }?.id
    }

    private fun strings(json: String): MutableList<String> =
        runCatching { (JsonInput.parseValue(json) as JsonArray).map { it?.toString().orEmpty() }.toMutableList() }
            .getOrElse { ArrayList() }

    private fun json(list: List<String>?): String = JsonArray().also { a -> list.orEmpty().forEach { a.add(it) } }.toCompact()

    private fun load(e: RouteProfileEntity): RouteProfile = RouteProfile().apply {
        id = e.id; name = e.name; default_outbound_id = e.defaultOutboundId; is_remote = e.isRemote
        remote_url = e.remoteUrl; auto_update = e.autoUpdate; remote_last_update = e.remoteLastUpdate
        is_raw = e.isRaw; raw_route = e.rawRoute; prevent_modifications = e.preventModifications
        endpoint_profile_ids = e.endpointProfileIds; inner_hop_endpoint_ids = e.innerHopEndpointIds
        custom_dns = e.customDns; source_gid = e.sourceGid; display_order = e.displayOrder
        dns = e.dnsJson.takeIf { it.isNotBlank() }?.let { JsonInput.parseObjectOrNull(it) }?.let { RouteDns.fromJson(it) }
        rules = SagerDatabase.routeDao.rulesOf(e.id).mapTo(ArrayList()) { fromEntity(it) }
        e.remoteRules?.let { text ->
            (runCatching { JsonInput.parseValue(text) }.getOrNull() as? JsonArray)?.filterIsInstance<JsonObject>()?.forEach {
                rules.add(RouteRule().apply { readJson(it, null); remote = true })
            }
        }
    }

    private fun fromEntity(e: RouteRuleEntity): RouteRule = RouteRule().apply {
        name = e.name; type = e.type; ip_version = e.ipVersion; network = e.network; protocol = e.protocol
        inbound = strings(e.inboundJson); domain = strings(e.domainJson); domain_suffix = strings(e.domainSuffixJson)
        domain_keyword = strings(e.domainKeywordJson); domain_regex = strings(e.domainRegexJson)
        source_ip_cidr = strings(e.sourceIpCidrJson); source_ip_is_private = e.sourceIpIsPrivate
        ip_cidr = strings(e.ipCidrJson); ip_is_private = e.ipIsPrivate; source_port = strings(e.sourcePortJson)
        source_port_range = strings(e.sourcePortRangeJson); port = strings(e.portJson); port_range = strings(e.portRangeJson)
        process_name = strings(e.processNameJson); process_path = strings(e.processPathJson)
        process_path_regex = strings(e.processPathRegexJson); package_name = strings(e.packageNameJson)
        rule_set = strings(e.ruleSetJson); invert = e.invert; outbound_id = e.outboundId; action = e.action
        reject_method = e.rejectMethod; no_drop = e.noDrop; override_address = e.overrideAddress
        override_port = e.overridePort; sniffers = strings(e.sniffersJson); sniff_override_dest = e.sniffOverrideDest
        strategy = e.strategy; wifi_ssid = strings(e.wifiSsidJson); wifi_bssid = strings(e.wifiBssidJson)
        tls_spoof = e.tlsSpoof; tls_spoof_method = e.tlsSpoofMethod; network_type = strings(e.networkTypeJson)
        network_is_expensive = e.networkIsExpensive; package_name_regex = strings(e.packageNameRegexJson)
        tls_fragment = e.tlsFragment; tls_fragment_fallback_delay = e.tlsFragmentFallbackDelay
        tls_record_fragment = e.tlsRecordFragment; disabled = e.disabled
    }

    private fun toEntity(profileId: Long, order: Int, r: RouteRule) = RouteRuleEntity(
        routeProfileId = profileId, ruleOrder = order, name = r.name, type = r.type, ipVersion = r.ip_version,
        network = r.network, protocol = r.protocol, inboundJson = json(r.inbound), domainJson = json(r.domain),
        domainSuffixJson = json(r.domain_suffix), domainKeywordJson = json(r.domain_keyword),
        domainRegexJson = json(r.domain_regex), sourceIpCidrJson = json(r.source_ip_cidr),
        sourceIpIsPrivate = r.source_ip_is_private, ipCidrJson = json(r.ip_cidr), ipIsPrivate = r.ip_is_private,
        sourcePortJson = json(r.source_port), sourcePortRangeJson = json(r.source_port_range), portJson = json(r.port),
        portRangeJson = json(r.port_range), processNameJson = json(r.process_name), processPathJson = json(r.process_path),
        processPathRegexJson = json(r.process_path_regex), packageNameJson = json(r.package_name),
        ruleSetJson = json(r.rule_set), invert = r.invert, outboundId = r.outbound_id, action = r.action,
        rejectMethod = r.reject_method, noDrop = r.no_drop, overrideAddress = r.override_address,
        overridePort = r.override_port, sniffersJson = json(r.sniffers), sniffOverrideDest = r.sniff_override_dest,
        strategy = r.strategy, wifiSsidJson = json(r.wifi_ssid), wifiBssidJson = json(r.wifi_bssid),
        tlsSpoof = r.tls_spoof, tlsSpoofMethod = r.tls_spoof_method, networkTypeJson = json(r.network_type),
        networkIsExpensive = r.network_is_expensive, packageNameRegexJson = json(r.package_name_regex),
        tlsFragment = r.tls_fragment, tlsFragmentFallbackDelay = r.tls_fragment_fallback_delay,
        tlsRecordFragment = r.tls_record_fragment, disabled = r.disabled,
    )

    /** The route profiles imported by subscription group [gid]. */
    fun ownedBy(gid: Long): List<Long> = SagerDatabase.routeDao.ownedBy(gid)

    /** The route profile [id]'s own DNS when it sets one, else null (the global DNS applies). */
    @JvmStatic
    fun customDns(id: Long): RouteDns? = get(id)?.takeIf { it.custom_dns }?.dns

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
