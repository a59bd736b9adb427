/*
 * Answers the core's platform callbacks. Socket protection and tun creation go to the VPN service
 * that DataStore currently holds, which is read fresh on every call. Without that service,
 * protection is skipped and openTun throws. Interfaces are listed from java.net and wrapped in the
 * core's iterator types. The default-interface monitor keeps its ConnectivityManager callback in
 * monitor so that close can unregister it. Several hooks answer null or do nothing.
 */
package moe.landaro.nb4a

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import io.dravotia.mobile.ConnectionOwner
import io.dravotia.mobile.InterfaceUpdateListener
import io.dravotia.mobile.LocalDNSTransport
import io.dravotia.mobile.NetworkInterfaceIterator
import io.dravotia.mobile.Notification
import io.dravotia.mobile.PlatformInterface
import io.dravotia.mobile.StringIterator
import io.dravotia.mobile.TunOptions
import io.dravotia.mobile.WIFIState
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import java.net.NetworkInterface as JavaNetworkInterface

/** The app's side of the core: the tun, socket protection, interfaces and package lookups. */
class NativeInterface : PlatformInterface {

    /**
     * This getter looks up the system service on each access instead of caching it.
     */
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var monitor: ConnectivityManager.NetworkCallback? = null

    /**
     * The safe cast gives null when no service is stored or the stored one is not a VpnService.
     */
    private val vpn: VpnService? get() = DataStore.vpnService as? VpnService

    override fun autoDetectInterfaceControl(fd: Int) {
        vpn?.protect(fd)
    }

    /**
     * Platform interface control is claimed only while a VPN service exists, which is the same
     * case where autoDetectInterfaceControl can protect a socket.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = vpn != null

    /**
     * error() throws IllegalStateException, so the core gets a failure instead of a file
     * descriptor.
     */
    override fun openTun(options: TunOptions): Int = vpn?.openTun(options) ?: error("VPN service not running")

    /**
     * This is true only below API 29 (Q).
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int,
    ): ConnectionOwner? = null

    /**
     * getPackagesForUid returns null for an unknown uid, which becomes an empty iterator.
     */
    override fun packageNamesByUid(uid: Int): StringIterator =
        NativeInterfaceKt.toStringIterator(app.packageManager.getPackagesForUid(uid)?.toList().orEmpty())

    override fun getInterfaces(): NetworkInterfaceIterator {
        // getNetworkInterfaces may return null, which becomes an empty list. Each interface is
        // copied into a core NetworkInterface together with its addresses.
        val interfaces = JavaNetworkInterface.getNetworkInterfaces()?.toList().orEmpty().map { java ->
            io.dravotia.mobile.NetworkInterface().apply {
                name = java.name
                index = java.index
                mtu = java.mtu
                addresses = NativeInterfaceKt.toStringIterator(java.interfaceAddresses.map { NativeInterfaceKt.toPrefix(it) })
            }
        }.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext() = interfaces.hasNext()
            override fun next() = interfaces.next()
        }
    }

    /**
     * On every link-property change of the default network, the interface name, index and metered
     * flag are reported. A network without an interface name is ignored. The index is 0 when
     * lookup fails or finds nothing. Metered is true only when capabilities are known and lack
     * NOT_METERED, so unknown capabilities report false. The last argument is always false.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
                val name = properties.interfaceName ?: return
                val index = runCatching { JavaNetworkInterface.getByName(name)?.index }.getOrNull() ?: 0
                val caps = connectivity.getNetworkCapabilities(network)
                listener.updateDefaultInterface(
                    name, index,
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
                    false,
                )
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        monitor = callback
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // runCatching absorbs the exception thrown for a callback that is not registered. Clearing
        // monitor makes a repeated close a no-op.
        monitor?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        monitor = null
    }

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun clearDNSCache() {}

    override fun readWIFIState(): WIFIState? = null

    override fun sendNotification(notification: Notification) {}

    override fun cancelNotification(identifier: String, typeID: Int) {}
}
