package io.nekohasekai.sagernet.outbound

/**
 * The global settings an outbound reads while it builds or validates: TLS fragment and tricks
 * defaults, uTLS fingerprint, multiplex presets, HTTP/2 and QUIC tuning. [forValidation] marks a
 * build made only to check a profile.
 */
data class BuildContext(
    val fragmentImplementation: String = "",
    val fragmentSize: String = "",
    val fragmentSleep: String = "",
    val fragmentDefaultOn: Boolean = false,
    val tlsTricksDefaultOn: Boolean = false,
    val skipCert: Boolean = false,
    val utlsFingerprint: String = "",
    val muxDefaultOn: Boolean = false,
    val muxProtocol: String = "",
    val muxMode: String = "",
    val muxConcurrency: Int = 0,
    val muxMaxConnections: Int = 0,
    val muxMinStreams: Int = 0,
    val muxPadding: Boolean = false,
    val muxBrutal: Boolean = false,
    val muxBrutalUpMbps: Int = 0,
    val muxBrutalDownMbps: Int = 0,
    val xrayMuxDefaultOn: Boolean = false,
    val xrayMuxConcurrency: Int = 0,
    val xrayMuxMaxConnections: Int = 0,
    val xrayMuxXudpConcurrency: Int = 0,
    val xrayMuxXudpProxyUDP443: String = "",
    val h2IdleTimeout: String = "",
    val h2KeepAlivePeriod: String = "",
    val h2StreamReceiveWindow: String = "",
    val h2ConnectionReceiveWindow: String = "",
    val h2MaxConcurrentStreams: Int = 0,
    val quicInitialPacketSize: Int = 0,
    val quicDisablePathMtuDiscovery: Boolean = false,
    val domainStrategy: String = "",
    val forValidation: Boolean = false,
) {
    /** The sing-box domain strategy of the direct resolver. */
    fun directDomainStrategy(): String = domainStrategy

    companion object {
        /** Every setting at its default. */
        @JvmField
        val DEFAULT = BuildContext()
    }
}
