/*
 * Binds the service class picked by the current mode and, once connected, registers
 * serviceCallback under connectionId. Each remote event is passed on to the UI Callback through a
 * Handler on the main looper, because binder calls come in on binder threads. connect and
 * disconnect are meant to be called as a pair, guarded by connectionActive. callbackRegistered
 * makes sure an unregister is only sent when a registration actually succeeded and the binder has
 * not died. AutoSelectorClient is reset on disconnect and on binder death.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorClient
import io.nekohasekai.sagernet.database.DataStore

/**
 * A UI's link to the running service: binds it, registers for its callbacks under
 * [connectionId] and hands them to the [Callback] on the main thread. With [listenForDeath] the
 * callback hears when the service process dies.
 */
class SagerConnection(
    private val connectionId: Int,
    private val listenForDeath: Boolean = false,
) : ServiceConnection, IBinder.DeathRecipient {

    /**
     * Only stateChanged and onServiceConnected must be implemented; the other methods have empty
     * defaults.
     */
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: ISagerNetService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
        fun cbSpeedUpdate(txRate: Long, rxRate: Long) {}
        fun cbTrafficUpdate(data: TrafficData) {}
        fun cbAutoSelectorUpdate(title: String) {}
        fun cbVpnAuthUpdate() {}
    }

    /**
     * serviceClass is read from DataStore on every access, but connect reads it only at bind time,
     * so after a mode change the UI has to disconnect and connect again.
     */
    companion object {
        /** The service that runs in the current mode. */
        val serviceClass: Class<out BaseService.Interface>
            get() = if (DataStore.serviceMode == "vpn") VpnService::class.java else ProxyService::class.java
    }

    private val handler = Handler(Looper.getMainLooper())
    private var connectionActive = false
    private var callbackRegistered = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    var service: ISagerNetService? = null
        private set

    private val serviceCallback = object : ISagerNetServiceCallback.Stub() {
        // The callback is read when the post runs, not when it is queued, so updates still queued
        // after disconnect clears it are dropped.
        private fun post(block: (Callback) -> Unit) {
            handler.post { callback?.let(block) }
        }

        // The int state is used as an index into State.entries, so the order on the service side
        // has to match this enum.
        override fun stateChanged(state: Int, profileName: String?, msg: String?) =
            post { it.stateChanged(BaseService.State.entries[state], profileName, msg) }

        override fun cbSpeedUpdate(txRate: Long, rxRate: Long) = post { it.cbSpeedUpdate(txRate, rxRate) }

        override fun cbTrafficUpdate(data: TrafficData) = post { it.cbTrafficUpdate(data) }

        // The shared AutoSelectorClient is updated right away on the binder thread, and only the
        // UI notification waits for the main thread.
        override fun cbAutoSelectorUpdate(title: String) {
            AutoSelectorClient.INSTANCE.update(title)
            post { it.cbAutoSelectorUpdate(title) }
        }

        override fun cbVpnAuthUpdate(json: String) {
            VpnAuthClient.update(json)
            post { it.cbVpnAuthUpdate() }
        }
    }

    /**
     * A null binder is ignored, and no state changes.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        binder ?: return
        this.binder = binder
        // The death link is set before registering, so a crash during registration still reaches
        // binderDied.
        if (listenForDeath) binder.linkToDeath(this, 0)
        val service = ISagerNetService.Stub.asInterface(binder)!!
        this.service = service
        try {
            service.registerCallback(serviceCallback, connectionId)
            callbackRegistered = true
        } catch (e: RuntimeException) {
            // Only a RuntimeException caused by RemoteException is swallowed; callbackRegistered
            // then stays false, and the UI is still told it is connected.
            if (e.cause !is RemoteException) throw e
        }
        callback!!.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        AutoSelectorClient.INSTANCE.reset()
        callback?.onServiceDisconnected()
        service = null
        binder = null
    }

    /**
     * binderDied runs on a binder thread, so the UI callback is posted; the remote registration
     * died with the process, so callbackRegistered is cleared without sending an unregister.
     */
    override fun binderDied() {
        service = null
        callbackRegistered = false
        AutoSelectorClient.INSTANCE.reset()
        handler.post { callback?.onBinderDied() }
    }

    private fun unregisterCallback() {
        val service = service
        if (service != null && callbackRegistered) runCatching { service.unregisterCallback(serviceCallback) }
        callbackRegistered = false
    }

    fun connect(context: Context, callback: Callback) {
        // A second connect without a disconnect is ignored, and the first callback is kept.
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        val intent = Intent(context, serviceClass).setAction(Action.SERVICE)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        unregisterCallback()
        // Unbinding happens only after a connect, and runCatching absorbs the exception thrown
        // when the connection is no longer registered.
        if (connectionActive) runCatching { context.unbindService(this) }
        connectionActive = false
        // The binder is null if the service never connected, in which case nothing is unlinked.
        if (listenForDeath) runCatching { binder?.unlinkToDeath(this, 0) }
        binder = null
        service = null
        callback = null
    }
}
