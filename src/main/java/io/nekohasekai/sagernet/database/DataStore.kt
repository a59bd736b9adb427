package io.nekohasekai.sagernet.database

import androidx.room.Room
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.config.ExitThrough
import org.json.JSONArray
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings, kept in the `settings` table of [SagerDatabase] ([configurationStore]), and
 * the scratch values of the profile or group being edited ([profileCacheStore], in memory).
 */
object DataStore {

    @Volatile
    private var stores: Triple<Any, RoomPreferenceDataStore, RoomPreferenceDataStore>? = null

    private fun stores(): Triple<Any, RoomPreferenceDataStore, RoomPreferenceDataStore> {
        val database = SagerDatabase.instance
        stores?.let { if (it.first === database) return it }
        return synchronized(this) {
            stores?.takeIf { it.first === database } ?: Triple(
                database,
                RoomPreferenceDataStore(database.settingsDao()),
                RoomPreferenceDataStore(
                    Room.inMemoryDatabaseBuilder(app, SagerDatabase::class.java)
                        .allowMainThreadQueries()
                        .build()
                        .settingsDao()
                ),
            ).also { stores = it }
        }
    }

    val configurationStore: RoomPreferenceDataStore get() = stores().second

    /** Values of the profile being edited; dropped when the process ends. */
    val profileCacheStore: RoomPreferenceDataStore get() = stores().third

    // The running service (in memory).
    @Volatile
    var serviceState = BaseService.State.Stopped
    @Volatile
    var baseService: BaseService.Interface? = null
    /** The running VPN service, which the core asks for its tun. */
    @Volatile
    var vpnService: Any? = null

    // Profiles and routes.
    var selectedProxy by long("profileId")
    val currentProfile: Long get() = selectedProxy
    var currentRouteId by long("currentRouteId")

    /** The route profile the running service was started with; 0 while it is stopped. */
    var runningRouteId by long("runningRouteId")
    var serverConfig by string("serverConfig")
    var serviceMode by string("serviceMode", "vpn")
    var skipDeleteConfirmation by boolean("skipDeleteConfirmation")

    // Editing (profile and group screens).
    var editingId by long("editingId")
    var editingGroup by long("editingGroup")
    var dirty by boolean("profileDirty")
    var groupType by int("groupType")
    var subscriptionLink by string("subscriptionLink")

    // Subscriptions.
    /** Minutes between subscription updates; below 30 the global auto-update is off. */
    var subAutoUpdate by int("subAutoUpdate")
    var subRespectServerInterval by boolean("subRespectServerInterval", true)

    // Outbounds and DNS.
    val skipCert: Boolean get() = SettingsRegistry.SKIP_CERT.read()
    val utlsFingerprint: String get() = SettingsRegistry.UTLS_FINGERPRINT.read()
    var useDnsObject by boolean("useDnsObject")
    var remoteDnsHistory by stringList("remoteDnsHistory")
    var directDnsHistory by stringList("directDnsHistory")
    var rulesetMirror by string("rulesetMirror")
    var mixedInboundDisabled by boolean("mixedInboundDisabled")

    // Tests.
    var testUrl by string("connectionTestURL", "https://www.gstatic.com/generate_204")
    var urlTestTimeoutMs by int("connectionTestTimeout", 3000)
    var testConcurrent by int("connectionTestConcurrent", 5)
    /** Where the speed test downloads from and uploads to. */
    var speedTestUrl by string("speedTestURL", "https://speed.cloudflare.com/__down?bytes=10000000")
    var exitCountryLookup by boolean("exitCountryLookup")
    var exitLookupProvider by string("exitLookupProvider")
    var warpFinderNodeFilter by string("warpFinderNodeFilter")

    // Interface.
    var logExportRedact by boolean("logExportRedact", true)
    var trafficGraphSeconds by int("trafficGraphSeconds", 60)

    // Updates.
    var updateCheckAuto by boolean("updateCheckAuto")
    var updateSkippedVersionCode by long("updateSkippedVersionCode")

    // Exit: the chain's last hop, and the WARP identity that exit uses (the WARP settings screen).
    var exitThrough: ExitThrough
        get() = ExitThrough.of(exitThroughValue)
        set(value) {
            exitThroughValue = value.value
        }
    private var exitThroughValue by string("exitThrough", ExitThrough.SERVER.value)
    val isWarpExit: Boolean get() = exitThrough == ExitThrough.WARP
    var warpPrivateKey by string("warpPrivateKey")
    var warpPeerPublicKey by string("warpPeerPublicKey")
    var warpIpv4 by string("warpIpv4")
    var warpIpv6 by string("warpIpv6")
    var warpEndpoint by string("warpEndpoint")
    var warpReserved by string("warpReserved")

    private fun string(key: String, default: String = "") = Setting(key, default, { it }, { it })
    private fun boolean(key: String, default: Boolean = false) =
        Setting(key, default, { it.toBooleanStrictOrNull() }, { it.toString() })
    private fun int(key: String, default: Int = 0) =
        Setting(key, default, { it.trim().toIntOrNull() }, { it.toString() })
    private fun long(key: String, default: Long = 0L) =
        Setting(key, default, { it.trim().toLongOrNull() }, { it.toString() })
    private fun stringList(key: String) = Setting<List<String>>(key, emptyList(), {
        try {
            val array = JSONArray(it)
            List(array.length()) { i -> array.getString(i) }
        } catch (_: Exception) {
            null
        }
    }, { JSONArray(it).toString() })

    /** A setting of [configurationStore]: text that is missing or unreadable reads as [default]. */
    private class Setting<T>(
        val key: String,
        val default: T,
        val decode: (String) -> T?,
        val encode: (T) -> String,
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            configurationStore.getString(key)?.let(decode) ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
            configurationStore.putString(key, encode(value))
    }
}
