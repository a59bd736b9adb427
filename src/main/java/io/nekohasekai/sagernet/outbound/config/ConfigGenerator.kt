package io.nekohasekai.sagernet.outbound.config

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * Turns profiles into the core's JSON config: the profile's outbound (tag [TAG_PROXY]) with the
 * direct and block outbounds beside it, the local inbounds, and the route: the route profile's rules
 * (a rule naming another stored profile brings that profile's outbound, tag `profile-<id>`) and
 * its default outbound as the final one (the proxy when there is no route profile). With an exit hop
 * chosen ([ExitHop]: WARP), what goes to the proxy leaves through that hop (tag [TAG_EXIT]), dialed through the proxy.
 */
class ConfigGenerator(
    resolve: (Long) -> Outbound?,
    @JvmField val settings: GeneratorSettings,
    @JvmField val context: BuildContext,
) {
    /** The local ways into the core: the VPN's tun, and the mixed (SOCKS/HTTP) port unless 0. */
    class Inbounds(val tun: Boolean, val mixedPort: Int)

    val profiles: ProfileProvider = ProfileProvider { resolve(it) }

    /** Builds the config that runs [profileId]; throws with the reason when the profile cannot be built. */
    @JvmOverloads
    fun buildMain(profileId: Long, inbounds: Inbounds, routing: RoutingInput? = null): GeneratedConfig {
        val route = routing?.profile
        val catalog = routing?.catalog
        val outbound = profiles.get(profileId) ?: throw IllegalArgumentException("profile $profileId not found")
        val built = outbound.buildChecked(context)
        if (!built.ok) throw IllegalArgumentException(built.error)
        val proxy = built.json
        proxy["tag"] = TAG_PROXY
        // An exit hop (WARP) takes the proxy's traffic out, dialed through the proxy.
        ExitHop.error(settings).takeIf { it.isNotEmpty() }?.let { throw IllegalArgumentException(it) }
        val exit = ExitHop.outbound(settings)?.let { hop ->
            val hopBuilt = hop.buildChecked(context)
            if (!hopBuilt.ok) throw IllegalArgumentException("${ExitHop.name(settings)}: ${hopBuilt.error}")
            hopBuilt.json.also { it["tag"] = TAG_EXIT; it["detour"] = TAG_PROXY }
        }
        val exitTag = if (exit != null) TAG_EXIT else TAG_PROXY

        val config = JsonObject()
        // Info: the Log page shows the core's start, each connection and its stop.
        config["log"] = JsonObject().also { it["level"] = "info" }
        config["inbounds"] = JsonArray().also { list ->
            if (inbounds.tun) list.add(JsonObject().also {
                it["type"] = "tun"
                it["tag"] = TAG_TUN
                it["address"] = JsonArray().also { a -> a.add(TUN_ADDRESS) }
                it["mtu"] = TUN_MTU
                it["auto_route"] = true
            })
            if (inbounds.mixedPort > 0) list.add(JsonObject().also {
                it["type"] = "mixed"
                it["tag"] = TAG_MIXED
                it["listen"] = "127.0.0.1"
                it["listen_port"] = inbounds.mixedPort
            })
        }
        val outbounds = JsonArray()
        outbounds.add(proxy)
        outbounds.add(JsonObject().also { it["type"] = "direct"; it["tag"] = TAG_DIRECT })
        outbounds.add(JsonObject().also { it["type"] = "block"; it["tag"] = TAG_BLOCK })
        val tags = arrayListOf(TAG_PROXY, TAG_DIRECT, TAG_BLOCK)
        val names = linkedMapOf(TAG_PROXY to outbound.displayName())
        if (exit != null) {
            outbounds.add(exit)
            tags.add(TAG_EXIT)
            names[TAG_EXIT] = ExitHop.name(settings)
        }
        val tagToProfile = linkedMapOf(TAG_PROXY to profileId)
        // Another stored profile a rule routes to: built once as its own outbound; null when it cannot be.
        fun profileTag(id: Long): String? {
            if (id == profileId) return exitTag
            val tag = "profile-$id"
            if (tag in tagToProfile) return tag
            val other = profiles.get(id) ?: return null
            val json = other.buildChecked(context).takeIf { it.ok }?.json ?: return null
            json["tag"] = tag
            outbounds.add(json)
            tags.add(tag)
            names[tag] = other.displayName()
            tagToProfile[tag] = id
            return tag
        }
        val rules = JsonArray()
        val origins = ArrayList<RouteRuleOrigin>()
        route?.rules?.forEachIndexed { index, rule ->
            if (rule.action == "route" && rule.outbound_id > 0L && profileTag(rule.outbound_id) == null) return@forEachIndexed
            val json = rule.toRuleJson(false, catalog) { id -> profileTag(id).orEmpty() }
            if (json.isEmpty()) return@forEachIndexed
            if (json.string("outbound") == TAG_PROXY) json["outbound"] = exitTag
            rules.add(json)
            origins.add(RouteRuleOrigin(RouteRuleOriginKind.PROFILE_RULE, index, rule.name))
        }
        // The rule sets the rules name, defined from the catalog so the core can fetch them.
        val ruleSets = JsonArray()
        rules.filterIsInstance<JsonObject>().flatMap { it.array("rule_set").filterIsInstance<String>() }.distinct().forEach { tag ->
            val entry = catalog?.get(tag) ?: return@forEach
            ruleSets.add(JsonObject().also { set ->
                set["type"] = "remote"; set["tag"] = tag; set["format"] = entry.format; set["url"] = entry.url
            })
        }
        config["outbounds"] = outbounds
        config["route"] = JsonObject().also {
            it["rules"] = rules
            if (!ruleSets.isEmpty()) it["rule_set"] = ruleSets
            it["final"] = when (val id = route?.default_outbound_id ?: -1L) {
                -2L -> TAG_DIRECT
                -3L -> TAG_BLOCK
                -1L -> exitTag
                else -> profileTag(id) ?: exitTag
            }
        }
        return GeneratedConfig(
            coreConfig = config.toCompact(),
            outboundTags = tags,
            outboundNames = names,
            tagToProfileId = tagToProfile,
            routeRuleOrigins = origins,
        )
    }

    /**
     * Builds every step of the chain [hopIds] (front first) for a test: each hop through the hops
     * before it (tag `chain-<i>`), each hop after the first on its own (`alone-<i>`), and the
     * group's landing ([landingId], when above 0) through the whole chain. Hops that cannot be
     * built are reported in [ChainStepBuild.invalidHops] and nothing is built then.
     */
    fun buildChainStepTest(hopIds: List<Long>, landingId: Long): ChainStepBuild {
        val hasLanding = landingId > 0L
        val ids = if (hasLanding) hopIds + landingId else hopIds
        val built = ids.map { id -> profiles.get(id)?.buildChecked(context)?.takeIf { it.ok }?.json }
        val invalid = built.indices.filter { built[it] == null }.toSet()
        if (invalid.isNotEmpty()) return ChainStepBuild(invalidHops = invalid, hasLanding = hasLanding)

        val outbounds = JsonArray()
        val probes = LinkedHashMap<String, ChainStepProbe>()
        val names = LinkedHashMap<String, String>()
        val tagToProfile = LinkedHashMap<String, Long>()
        built.forEachIndexed { i, json ->
            fun add(tag: String, detour: String?, alone: Boolean) {
                val outbound = json!!.copy()
                outbound["tag"] = tag
                if (detour != null) outbound["detour"] = detour
                outbounds.add(outbound)
                probes[tag] = ChainStepProbe(i, alone)
                names[tag] = profiles.get(ids[i])!!.displayName()
                tagToProfile[tag] = ids[i]
            }
            add("chain-$i", if (i == 0) null else "chain-${i - 1}", false)
            if (i > 0 && i < hopIds.size) add("alone-$i", null, true)
        }
        outbounds.add(JsonObject().also { it["type"] = "direct"; it["tag"] = TAG_DIRECT })
        val config = JsonObject()
        config["log"] = JsonObject().also { it["level"] = "warn" }
        config["outbounds"] = outbounds
        config["route"] = JsonObject().also { it["final"] = TAG_DIRECT }
        return ChainStepBuild(
            build = GeneratedConfig(
                coreConfig = config.toCompact(),
                outboundTags = probes.keys.toList(),
                outboundNames = names,
                tagToProfileId = tagToProfile,
            ),
            tagToProbe = probes,
            hasLanding = hasLanding,
        )
    }

    /**
     * Builds one outbound per scan candidate (tag `scan-<id>`) beside the direct outbound, for a
     * test of each. A candidate that is missing or does not build is left out and reported in
     * [GeneratedConfig.skipped] with its reason.
     */
    fun buildScanTest(candidates: List<TestCandidate>): GeneratedConfig {
        val outbounds = JsonArray()
        val tags = ArrayList<String>()
        val names = LinkedHashMap<String, String>()
        val tagToProfile = LinkedHashMap<String, Long>()
        val skipped = LinkedHashMap<Long, String>()
        for (candidate in candidates) {
            val outbound = profiles.get(candidate.id)
            if (outbound == null) {
                skipped[candidate.id] = "profile ${candidate.id} not found"
                continue
            }
            val built = outbound.buildChecked(context)
            if (!built.ok) {
                skipped[candidate.id] = built.error
                continue
            }
            val tag = "scan-${-candidate.id}"
            built.json["tag"] = tag
            outbounds.add(built.json)
            tags.add(tag)
            names[tag] = outbound.displayName()
            tagToProfile[tag] = candidate.id
        }
        outbounds.add(JsonObject().also { it["type"] = "direct"; it["tag"] = TAG_DIRECT })
        val config = JsonObject()
        config["log"] = JsonObject().also { it["level"] = "warn" }
        config["outbounds"] = outbounds
        config["route"] = JsonObject().also { it["final"] = TAG_DIRECT }
        return GeneratedConfig(
            coreConfig = config.toCompact(),
            outboundTags = tags,
            outboundNames = names,
            tagToProfileId = tagToProfile,
            skipped = skipped,
        )
    }

    companion object {
        const val TAG_PROXY = "proxy"
        const val TAG_DIRECT = "direct"
        const val TAG_BLOCK = "block"
        /** The exit hop the proxy's traffic leaves through (WARP), when one is chosen. */
        const val TAG_EXIT = "exit"
        const val TAG_TUN = "tun-in"
        const val TAG_MIXED = "mixed-in"
        const val TUN_ADDRESS = "172.19.0.1/30"
        const val TUN_MTU = 9000
    }
}
