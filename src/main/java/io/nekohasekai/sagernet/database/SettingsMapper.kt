package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.database.SettingsRegistry as S
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.config.GeneratorSettings
import io.nekohasekai.sagernet.outbound.config.MemberCheck
import io.nekohasekai.sagernet.route.RouteDns

/** Turns the stored settings into what the config builders read. */
object SettingsMapper {

    /** The global defaults outbounds build with. */
    @JvmStatic
    fun buildContext(): BuildContext = BuildContext(
        fragmentImplementation = S.FRAGMENT_IMPLEMENTATION.read(),
        fragmentSize = S.FRAGMENT_SIZE.read(),
        fragmentSleep = S.FRAGMENT_SLEEP.read(),
        fragmentDefaultOn = S.FRAGMENT_DEFAULT_ON.read(),
        tlsTricksDefaultOn = S.TLS_TRICKS_DEFAULT_ON.read(),
        skipCert = S.SKIP_CERT.read(),
        utlsFingerprint = S.UTLS_FINGERPRINT.read(),
        muxDefaultOn = S.MUX_DEFAULT_ON.read(),
        muxProtocol = S.MUX_PROTOCOL.read(),
        muxMode = S.MUX_MODE.read(),
        muxConcurrency = S.MUX_CONCURRENCY.read(),
        muxMaxConnections = S.MUX_MAX_CONNECTIONS.read(),
        muxMinStreams = S.MUX_MIN_STREAMS.read(),
        muxPadding = S.MUX_PADDING.read(),
        muxBrutal = S.MUX_BRUTAL.read(),
        muxBrutalUpMbps = S.MUX_BRUTAL_UP_MBPS.read(),
        muxBrutalDownMbps = S.MUX_BRUTAL_DOWN_MBPS.read(),
        xrayMuxDefaultOn = S.XRAY_MUX_DEFAULT_ON.read(),
        xrayMuxConcurrency = S.XRAY_MUX_CONCURRENCY.read(),
        xrayMuxMaxConnections = S.XRAY_MUX_MAX_CONNECTIONS.read(),
        xrayMuxXudpConcurrency = S.XRAY_MUX_XUDP_CONCURRENCY.read(),
        xrayMuxXudpProxyUDP443 = S.XRAY_MUX_XUDP_PROXY_UDP443.read(),
        h2IdleTimeout = S.H2_IDLE_TIMEOUT.read(),
        h2KeepAlivePeriod = S.H2_KEEP_ALIVE_PERIOD.read(),
        h2StreamReceiveWindow = S.H2_STREAM_RECEIVE_WINDOW.read(),
        h2ConnectionReceiveWindow = S.H2_CONNECTION_RECEIVE_WINDOW.read(),
        h2MaxConcurrentStreams = S.H2_MAX_CONCURRENT_STREAMS.read(),
        quicInitialPacketSize = S.QUIC_INITIAL_PACKET_SIZE.read(),
        quicDisablePathMtuDiscovery = S.QUIC_DISABLE_PATH_MTU_DISCOVERY.read(),
        domainStrategy = S.DOMAIN_STRATEGY.read(),
    )

    /** What the config generator itself reads. */
    @JvmStatic
    fun generatorSettings(): GeneratorSettings = GeneratorSettings(exitThrough = DataStore.exitThrough)

    /** The build context for a run under a route's own DNS [dns] (null: the global DNS); no build setting depends on it. */
    @JvmStatic
    fun buildContext(@Suppress("UNUSED_PARAMETER") dns: RouteDns?): BuildContext = buildContext()

    /** The generator settings for a run under a route's own DNS [dns]; none of them depends on it. */
    @JvmStatic
    fun generatorSettings(@Suppress("UNUSED_PARAMETER") dns: RouteDns?): GeneratorSettings = generatorSettings()

    /** The check that group members must pass before they build; no setting defines one. */
    @JvmStatic
    fun memberCheck(): MemberCheck? = null

    /** Whether vless:// links import as Xray VLESS profiles. */
    @JvmStatic
    fun xrayVlessPreference(): Boolean = S.XRAY_VLESS_PREFERENCE.read()
}
