package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.DataStore

import io.nekohasekai.sagernet.database.RouteManager

import io.dravotia.mobile.Instance
import io.dravotia.mobile.StartOptions
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorProfiles
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.bg.RunningRouteRules
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.types.AutoSelector
import io.nekohasekai.sagernet.outbound.config.AutoSelectorBuild
import io.nekohasekai.sagernet.outbound.config.GeneratedConfig
import io.nekohasekai.sagernet.outbound.config.ConfigGenerator.Companion.TAG_DIRECT
import io.nekohasekai.sagernet.outbound.config.ConfigGenerator.Companion.TAG_PROXY

/** One run of the core for [profile]: its built config, its core instance and its traffic. */
class ProxyInstance(val profile: ProxyEntity, var service: BaseService.Interface? = null) {

    lateinit var config: GeneratedConfig

    /** The auto selector group the config runs, when [profile] is an auto selector. */
    var autoSelector: AutoSelectorBuild? = null
        private set
    var boxOrNull: Instance? = null
        private set
    val box: Instance get() = boxOrNull ?: error("core not started")

    val displayProfileName: String get() = profile.displayName()

    /** Traffic counted before the last reset, kept when the counters are cleared. */
    private var txBase = 0L
    private var rxBase = 0L

    /** The route profile the config is built with (0: none stored). */
    var routeId = 0L
        private set

    fun init() {
        routeId = RouteManager.routeIdFor(profile.groupId)
        // An auto selector runs the best members of its ranked pool, as stored after the last ranking.
        val selector = (profile.outbound as? AutoSelector)?.let { AutoSelectorProfiles.load(profile.id) ?: it }
        if (selector == null) {
            config = CoreConfigs.buildMain(profile, RouteManager.get(routeId))
        } else {
            if (selector.pool.isEmpty()) {
                error(app.getString(R.string.autosel_status_no_working, selector.gids.sumOf { SagerDatabase.proxyDao.getIdsByGroup(it).size }))
            }
            val (built, build) = CoreConfigs.buildAutoSelector(profile, selector, RouteManager.get(routeId))
            config = built
            autoSelector = build
        }
    }

    fun launch() {
        val options = StartOptions()
        options.coreConfig = config.coreConfig
        val instance = Instance(CoreRuntime.platform, options)
        boxOrNull = instance
        instance.start()
        CoreRuntime.running = CoreRuntime.RunningCore(
            instance, profile.id,
            RunningRouteRules(config.routeRuleOrigins, config.outboundNames, routeId),
        )
        DataStore.runningRouteId = routeId
    }

    /** Bytes sent and received through the proxy outbound since the core started (less resets). */
    fun traffic(): Pair<Long, Long> {
        val box = boxOrNull ?: return 0L to 0L
        return (box.queryOutboundStats(TAG_PROXY, "uplink") - txBase) to
            (box.queryOutboundStats(TAG_PROXY, "downlink") - rxBase)
    }

    /** Bytes sent and received through the direct outbound since the core started. */
    fun directTraffic(): Pair<Long, Long> {
        val box = boxOrNull ?: return 0L to 0L
        return box.queryOutboundStats(TAG_DIRECT, "uplink") to box.queryOutboundStats(TAG_DIRECT, "downlink")
    }

    fun resetTraffic() {
        val box = boxOrNull ?: return
        txBase = box.queryOutboundStats(TAG_PROXY, "uplink")
        rxBase = box.queryOutboundStats(TAG_PROXY, "downlink")
        profile.tx = 0L
        profile.rx = 0L
    }

    fun persistStats() {
        val (tx, rx) = traffic()
        if (tx == 0L && rx == 0L) return
        profile.tx += tx
        profile.rx += rx
        txBase += tx
        rxBase += rx
        SagerDatabase.proxyDao.updateTraffic(profile.id, profile.rx, profile.tx)
    }

    fun close() {
        val box = boxOrNull ?: return
        if (CoreRuntime.running?.instance === box) CoreRuntime.running = null
        box.close()
        boxOrNull = null
    }
}
