/*
 * Runs the core behind an Android VPN tun interface. onStartCommand registers the instance in
 * DataStore, and openTun builds the interface and hands its descriptor to the core. A revoke stops
 * the runner, and destroy clears that registration.
 */
package io.nekohasekai.sagernet.bg

import android.content.Intent
import android.os.IBinder
import io.dravotia.mobile.TunOptions
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.outbound.config.ConfigGenerator
import android.net.VpnService as BaseVpnService

/** VPN mode: the core runs behind a tun interface that this service establishes. */
class VpnService : BaseVpnService(), BaseService.Interface {

    override val data = BaseService.Data(this)
    override val tag: String get() = "SagerNetVpnService"
    override var upstreamInterfaceName: String? = null

    override fun createNotification(profileName: String) =
        ServiceNotification(this, profileName, "service-vpn", true)

    /**
     * The service's own binder comes first; when it returns null, the VpnService binder answers
     * instead.
     */
    override fun onBind(intent: Intent): IBinder? = super<BaseService.Interface>.onBind(intent) ?: super<BaseVpnService>.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DataStore.vpnService = this
        return super<BaseService.Interface>.onStartCommand(intent, flags, startId)
    }

    /** Establishes the tun the core's tun inbound asks for and hands its file descriptor to the core. */
    fun openTun(options: TunOptions): Int {
        // TUN_ADDRESS must have the form address/prefix; a value without a slash throws on
        // destructuring.
        val (address, prefix) = ConfigGenerator.TUN_ADDRESS.split('/')
        // All IPv4 traffic is routed into the tun except this app's own; establish returns null
        // without VPN permission.
        val tun = Builder()
            .setSession(data.proxy?.displayProfileName ?: tag)
            .setMtu(ConfigGenerator.TUN_MTU)
            .addAddress(address, prefix.toInt())
            .addRoute("0.0.0.0", 0)
            .addDisallowedApplication(packageName)
            .establish() ?: error("VPN permission missing")
        // detachFd hands ownership of the descriptor to the caller.
        return tun.detachFd()
    }

    override fun onRevoke() {
        stopRunner()
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance's registration in place.
        if (DataStore.vpnService === this) DataStore.vpnService = null
        data.binder.close()
        super.onDestroy()
    }
}
