package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import org.json.JSONArray
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings with their key, type and default, read from and written to a store (by default the
 * configuration store). A setting is also a delegate: `var x by SettingsRegistry.SOME_SETTING`.
 */
object SettingsRegistry {

    class Setting<T>(
        @JvmField val key: String,
        val default: T,
        private val decode: (String) -> T?,
        private val encode: (T) -> String,
    ) : ReadWriteProperty<Any?, T> {

        /** The stored value; missing or unreadable text reads as [default]. */
        @JvmOverloads
        fun read(store: RoomPreferenceDataStore = DataStore.configurationStore): T =
            store.getString(key)?.let(decode) ?: default

        @JvmOverloads
        fun write(store: RoomPreferenceDataStore = DataStore.configurationStore, value: T) =
            store.putString(key, encode(value))

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(value = value)
    }

    private fun string(key: String, default: String = "") = Setting(key, default, { it }, { it })
    private fun boolean(key: String, default: Boolean = false) =
        Setting(key, default, { it.toBooleanStrictOrNull() }, { it.toString() })
    private fun int(key: String, default: Int = 0) =
        Setting(key, default, { it.trim().toIntOrNull() }, { it.toString() })
    private fun stringList(key: String) = Setting<List<String>>(key, emptyList(), {
        try {
            val array = JSONArray(it)
            List(array.length()) { i -> array.getString(i) }
        } catch (_: Exception) {
            null
        }
    }, { JSONArray(it).toString() })

    // Outbounds.
    @JvmField val SKIP_CERT = boolean("skipCert")
    @JvmField val SHOW_CONFIG_SECURITY = boolean("showConfigSecurity")
    @JvmField val DOMAIN_STRATEGY = string("domainStrategy")

    /** vless:// links import as Xray VLESS profiles. */
    @JvmField val XRAY_VLESS_PREFERENCE = boolean("xrayVlessPreference")

    // Defaults of outbounds (see SettingsMapper.buildContext).
    @JvmField val FRAGMENT_IMPLEMENTATION = string("fragmentImplementation")
    @JvmField val FRAGMENT_SIZE = string("fragmentSize")
    @JvmField val FRAGMENT_SLEEP = string("fragmentSleep")
    @JvmField val FRAGMENT_DEFAULT_ON = boolean("fragmentDefaultOn")
    @JvmField val TLS_TRICKS_DEFAULT_ON = boolean("tlsTricksDefaultOn")
    @JvmField val UTLS_FINGERPRINT = string("utlsFingerprint")
    @JvmField val MUX_DEFAULT_ON = boolean("muxDefaultOn")
    @JvmField val MUX_PROTOCOL = string("muxProtocol", "h2mux")
    @JvmField val MUX_MODE = string("muxMode")
    @JvmField val MUX_CONCURRENCY = int("muxConcurrency", 8)
    @JvmField val MUX_MAX_CONNECTIONS = int("muxMaxConnections")
    @JvmField val MUX_MIN_STREAMS = int("muxMinStreams")
    @JvmField val MUX_PADDING = boolean("muxPadding")
    @JvmField val MUX_BRUTAL = boolean("muxBrutal")
    @JvmField val MUX_BRUTAL_UP_MBPS = int("muxBrutalUpMbps")
    @JvmField val MUX_BRUTAL_DOWN_MBPS = int("muxBrutalDownMbps")
    @JvmField val XRAY_MUX_DEFAULT_ON = boolean("xrayMuxDefaultOn")
    @JvmField val XRAY_MUX_CONCURRENCY = int("xrayMuxConcurrency", 8)
    @JvmField val XRAY_MUX_MAX_CONNECTIONS = int("xrayMuxMaxConnections")
    @JvmField val XRAY_MUX_XUDP_CONCURRENCY = int("xrayMuxXudpConcurrency", 16)
    @JvmField val XRAY_MUX_XUDP_PROXY_UDP443 = string("xrayMuxXudpProxyUDP443")
    @JvmField val H2_IDLE_TIMEOUT = string("h2IdleTimeout")
    @JvmField val H2_KEEP_ALIVE_PERIOD = string("h2KeepAlivePeriod")
    @JvmField val H2_STREAM_RECEIVE_WINDOW = string("h2StreamReceiveWindow")
    @JvmField val H2_CONNECTION_RECEIVE_WINDOW = string("h2ConnectionReceiveWindow")
    @JvmField val H2_MAX_CONCURRENT_STREAMS = int("h2MaxConcurrentStreams")
    @JvmField val QUIC_INITIAL_PACKET_SIZE = int("quicInitialPacketSize")
    @JvmField val QUIC_DISABLE_PATH_MTU_DISCOVERY = boolean("quicDisablePathMtuDiscovery")

    // Service.
    @JvmField val ENABLE_STATS = boolean("enableStats", true)
    @JvmField val ENABLE_TUN_ROUTING = boolean("enableTunRouting")

    /** Ids of the service checks the user switched off. */
    @JvmField val SERVICE_CHECK_DISABLED = stringList("serviceCheckDisabled")

    // DNS (durations are Go duration text, "" for the default).
    @JvmField val DNS_CACHE_CAPACITY = int("dnsCacheCapacity")
    @JvmField val DNS_QUERY_TIMEOUT = string("dnsQueryTimeout")
    @JvmField val DNS_OPTIMISTIC = boolean("dnsOptimistic")
    @JvmField val DNS_OPTIMISTIC_TIMEOUT = string("dnsOptimisticTimeout")
    @JvmField val DNS_DISABLE_CACHE = boolean("dnsDisableCache")
    @JvmField val DNS_DISABLE_EXPIRE = boolean("dnsDisableExpire")
    @JvmField val DNS_PERSIST_CACHE = boolean("dnsPersistCache")
    @JvmField val DNS_REVERSE_MAPPING = boolean("dnsReverseMapping")

    // Traffic graphs: hidden rows, hidden directions (bits), smoothing.
    @JvmField val TRAFFIC_GRAPH_HIDDEN = stringList("trafficGraphHidden")
    @JvmField val TRAFFIC_GRAPH_HIDDEN_DIRS = int("trafficGraphHiddenDirs")
    @JvmField val TRAFFIC_GRAPH_SMOOTH = boolean("trafficGraphSmooth", true)

    /**
     * The local listeners and their port settings: [portKey] holds the port; the listener is on
     * while [switchKey] reads [onWhen] (a listener without a switch is always on).
     */
    enum class Listener(val portKey: String, val defaultPort: Int, val switchKey: String?, val onWhen: Boolean) {
        MIXED("mixedPort", 2080, "mixedInboundDisabled", false),
        DNS_IN("localDNSPort", 6450, "enableDnsInbound", true),
        CLASH_API("clashApiPort", 9090, "enableClashApi", true),
        BOX_API("boxApiPort", 9091, "enableBoxApi", true);

        internal fun enabled(values: Map<String, String>): Boolean {
            val key = switchKey ?: return true
            val text = values[key] ?: DataStore.configurationStore.getString(key)
            val on = text?.toBooleanStrictOrNull() ?: false
            return on == onWhen
        }

        internal fun port(values: Map<String, String>): Int? {
            val text = values[portKey] ?: DataStore.configurationStore.getString(portKey)
            return if (text.isNullOrBlank()) defaultPort else text.trim().toIntOrNull()
        }
    }

    /** The port [listener] listens on, or null while it is off. */
    @JvmStatic
    fun listenerPort(listener: Listener): Int? =
        if (listener.enabled(emptyMap())) listener.port(emptyMap()) else null

    /**
     * Two listeners on one port: [listener] (the one changed) takes [port] that [holder] already
     * uses; [reenabled] when the change switched [listener] on rather than changing its port.
     */
    class Conflict(val port: Int, val listener: Listener, val holder: Listener, val reenabled: Boolean)

    /** The first clash the pending [values] (key to text) would cause, or null. */
    @JvmStatic
    fun portConflict(values: Map<String, String>): Conflict? {
        val changed = Listener.entries.filter { it.portKey in values || it.switchKey in values }
        for (listener in changed) {
            if (!listener.enabled(values)) continue
            val port = listener.port(values) ?: continue
            for (other in Listener.entries) {
                if (other == listener || !other.enabled(values)) continue
                if (other.port(values) != port) continue
                val reenabled = listener.portKey !in values && !listener.enabled(emptyMap())
                return Conflict(port, listener, other, reenabled)
            }
        }
        return null
    }
}
