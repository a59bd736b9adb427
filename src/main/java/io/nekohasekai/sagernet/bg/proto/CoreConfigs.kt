package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.route.RouteProfile

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.config.ChainStepBuild
import io.nekohasekai.sagernet.outbound.config.ConfigGenerator
import io.nekohasekai.sagernet.outbound.config.GeneratedConfig
import io.nekohasekai.sagernet.outbound.config.GeneratorSettings
import io.nekohasekai.sagernet.outbound.config.PortLease

/** The configs the service runs, built from the stored profiles and the service settings. */
object CoreConfigs {

    /** The local mixed (SOCKS/HTTP) port the running core listens on. */
    const val MIXED_PORT = 2080

    private fun generator(profile: ProxyEntity? = null) = ConfigGenerator(
        { id -> if (id == profile?.id) profile.outbound else SagerDatabase.proxyDao.getById(id)?.outbound },
        GeneratorSettings(),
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
            mixedPort = if (DataStore.mixedInboundDisabled) 0 else MIXED_PORT,
        ),
        profile,
        RouteManager.catalog(),
    )

    /**
     * The chain step test of [hops] in group [groupId], ending at the group's landing profile. The
     * plain generator opens no local bridges, so [lease] reserves no ports.
     */
    fun buildChainStepTest(hops: List<Long>, groupId: Long, lease: PortLease): ChainStepBuild =
        generator().buildChainStepTest(hops, SagerDatabase.groupDao.getById(groupId)?.landingProxyId ?: -1L)
}
