package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.route.RouteProfile

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.config.AutoSelectorBuild
import io.nekohasekai.sagernet.outbound.config.ChainStepBuild
import io.nekohasekai.sagernet.outbound.config.ConfigGenerator
import io.nekohasekai.sagernet.outbound.config.GeneratedConfig
import io.nekohasekai.sagernet.outbound.config.PortLease
import io.nekohasekai.sagernet.outbound.config.RoutingInput
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.types.AutoSelector

/** The configs the service runs, built from the stored profiles and the service settings. */
object CoreConfigs {

    /** The local mixed (SOCKS/HTTP) port while Settings → mixed port is empty (the setting's default). */
    val MIXED_PORT: Int get() = SettingsRegistry.Listener.MIXED.defaultPort

    private fun generator(profile: ProxyEntity? = null) = ConfigGenerator(
        { id -> if (id == profile?.id) profile.outbound else SagerDatabase.proxyDao.getById(id)?.outbound },
        SettingsMapper.generatorSettings(),
        BuildContext.DEFAULT,
    )

    /** The config that runs [entity] in the current service mode, routed by [profile] (the active route profile). */
    fun buildMain(
        entity: ProxyEntity,
        profile: RouteProfile? = RouteManager.get(RouteManager.routeIdFor(entity.groupId)),
    ): GeneratedConfig = generator(entity).buildMain(
        entity.id,
        ConfigGenerator.Inbounds(
            tun = DataStore.serviceMode == "vpn",
            mixedPort = SettingsRegistry.listenerPort(SettingsRegistry.Listener.MIXED) ?: 0,
        ),
        profile?.let { RoutingInput(it, RouteManager.catalog()) },
    )

    /** At most this many of an auto selector's ranked profiles run at once. */
    const val AUTO_SELECTOR_MEMBERS = 5

    /** Seconds between the core's probes of an auto selector's members. */
    const val AUTO_SELECTOR_INTERVAL = 30

    /**
     * The config that runs auto selector [entity] ([selector] as stored): the best buildable
     * profiles of its ranked pool, each as its own outbound (tag `auto-<id>`), under the core's
     * auto selector group, which takes the proxy outbound's place. The rest of the config (inbounds,
     * route) is the best member's.
     */
    fun buildAutoSelector(
        entity: ProxyEntity,
        selector: AutoSelector,
        profile: RouteProfile? = RouteManager.get(RouteManager.routeIdFor(entity.groupId)),
    ): Pair<GeneratedConfig, AutoSelectorBuild> {
        val members = LinkedHashMap<String, Long>()
        val memberJson = ArrayList<JsonObject>()
        val names = LinkedHashMap<String, String>()
        val rejected = LinkedHashMap<Long, String>()
        var best: ProxyEntity? = null
        for (id in selector.pool) {
            if (members.size >= AUTO_SELECTOR_MEMBERS) break
            val member = SagerDatabase.proxyDao.getById(id) ?: continue
            if (member.outbound is AutoSelector) continue
            val built = member.outbound.buildChecked(BuildContext.DEFAULT)
            if (!built.ok) {
                rejected[id] = built.error
                continue
            }
            val tag = "auto-$id"
            built.json["tag"] = tag
            memberJson.add(built.json)
            members[tag] = id
            names[tag] = member.displayName()
            if (best == null) best = member
        }
        if (best == null) error(app.getString(R.string.autosel_status_no_working, selector.pool.size))
        val main = buildMain(best, profile)
        val config = JsonInput.parseObject(main.coreConfig)
        val outbounds = config.array("outbounds")
        val proxyIndex = outbounds.indexOfFirst { (it as? JsonObject)?.string("tag") == ConfigGenerator.TAG_PROXY }
        outbounds[proxyIndex] = JsonObject().also {
            it["type"] = "autoselector"
            it["tag"] = ConfigGenerator.TAG_PROXY
            it["outbounds"] = JsonArray().also { a -> members.keys.forEach(a::add) }
            it["url"] = selector.test_url.ifEmpty { DataStore.testUrl }
            it["interval"] = "${AUTO_SELECTOR_INTERVAL}s"
        }
        memberJson.forEach(outbounds::add)
        val built = GeneratedConfig(
            coreConfig = config.toCompact(),
            outboundTags = main.outboundTags + members.keys,
            outboundNames = main.outboundNames + (ConfigGenerator.TAG_PROXY to entity.displayName()) + names,
            tagToProfileId = main.tagToProfileId + (ConfigGenerator.TAG_PROXY to entity.id) + members,
            routeRuleOrigins = main.routeRuleOrigins,
        )
        return built to AutoSelectorBuild(
            groupTag = ConfigGenerator.TAG_PROXY,
            selectorId = entity.id,
            members = members,
            rejected = rejected,
            intervalSec = AUTO_SELECTOR_INTERVAL,
            landsOnProxy = true,
        )
    }

    /**
     * The chain step test of [hops] in group [groupId], ending at the group's landing profile. The
     * plain generator opens no local bridges, so [lease] reserves no ports.
     */
    fun buildChainStepTest(hops: List<Long>, groupId: Long, lease: PortLease): ChainStepBuild =
        generator().buildChainStepTest(hops, SagerDatabase.groupDao.getById(groupId)?.landingProxyId ?: -1L)
}
