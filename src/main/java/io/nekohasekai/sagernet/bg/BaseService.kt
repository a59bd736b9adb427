package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.widget.Toast
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.appwidget.Widgets
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorBackend
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorRuntime
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorSelectorId
import io.nekohasekai.sagernet.bg.autoselector.needsRankingSafely
import io.nekohasekai.sagernet.bg.autoselector.selectMember
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileOrder
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.onDefaultDispatcher
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** What the proxy and the VPN service share: their state, their binder and their life cycle. */
class BaseService {

    enum class State(
        val canStop: Boolean = false,
        val started: Boolean = false,
        val connected: Boolean = false,
    ) {
        Connecting(canStop = true, started = true),
        Connected(canStop = true, started = true, connected = true),
        Stopping,
        Stopped,
    }

    class Data(internal val service: Interface) {
        var state = State.Stopped
        var proxy: ProxyInstance? = null
        var notification: ServiceNotification? = null
        var connectingJob: Job? = null
        val binder = Binder(this)

        /** Handles the [Action] intents while the service runs. */
        internal val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Action.CLOSE -> service.stopRunner(false)
                    Action.RELOAD -> service.reload()
                    Action.SWITCH_PROFILE -> service.switchProfile(intent.getLongExtra(Action.EXTRA_PROFILE_ID, 0L))
                    Action.SWITCH_NEXT -> service.switchRelative(1)
                    Action.SWITCH_PREVIOUS -> service.switchRelative(-1)
                    Action.REFRESH_WIFI_STATE -> proxy?.boxOrNull?.updateWIFIState()
                    Action.RESET_UPSTREAM_CONNECTIONS -> proxy?.boxOrNull?.resetNetwork()
                    Action.REFRESH_NOTIFICATION -> proxy?.let { notification?.postNotificationTitle(it.displayProfileName) }
                    Action.AUTO_SELECTOR_AUTOMATIC -> AutoSelectorRuntime.current()?.let { run ->
                        runOnDefaultDispatcher { run.selectMember("", -1L) }
                    }
                }
            }
        }
        internal var receiverRegistered = false

        fun changeState(s: State, msg: String? = null) {
            if (state == s && msg == null) return
            state = s
            DataStore.serviceState = s
            binder.stateChanged(s, msg)
            runOnDefaultDispatcher { Widgets.render(app) }
        }
    }

    class Binder(private var data: Data?) : ISagerNetService.Stub(), AutoCloseable {
        private val callbacks = RemoteCallbackList<ISagerNetServiceCallback>()
        private var statsJob: Job? = null

        override fun getState(): Int = (data?.state ?: State.Stopped).ordinal

        override fun getProfileName(): String = data?.proxy?.displayProfileName.orEmpty()

        override fun registerCallback(cb: ISagerNetServiceCallback, id: Int) {
            callbacks.register(cb, id)
            if (data?.state == State.Connected) startStats()
            runCatching { cb.cbVpnAuthUpdate(VpnAuthRuntime.stateJson()) }
        }

        override fun unregisterCallback(cb: ISagerNetServiceCallback) {
            callbacks.unregister(cb)
        }

        /** Runs [work] for every registered callback; a callback that fails is skipped. */
        fun broadcast(work: (ISagerNetServiceCallback) -> Unit) {
            synchronized(callbacks) {
                val count = callbacks.beginBroadcast()
                try {
                    repeat(count) {
                        try {
                            work(callbacks.getBroadcastItem(it))
                        } catch (_: RemoteException) {
                        } catch (e: Exception) {
                            Logs.w(e)
                        }
                    }
                } finally {
                    callbacks.finishBroadcast()
                }
            }
        }

        internal fun stateChanged(s: State, msg: String?) {
            val name = profileName
            broadcast { it.stateChanged(s.ordinal, name, msg) }
            if (s == State.Connected) startStats()
        }

        fun vpnAuthChanged(json: String) = broadcast { it.cbVpnAuthUpdate(json) }

        /** True while some UI is connected to the service. */
        fun uiForeground(): Boolean = callbacks.registeredCallbackCount > 0

        /** While connected, reports the speed and the profile's traffic to the UI every second. */
        private fun startStats() {
            if (statsJob?.isActive == true) return
            statsJob = runOnDefaultDispatcher {
                var lastTx = -1L
                var lastRx = -1L
                var lastDirect: Pair<Long, Long>? = null
                while (isActive) {
                    val proxy = data?.takeIf { it.state == State.Connected }?.proxy ?: break
                    val (tx, rx) = proxy.traffic()
                    val txRate = if (lastTx < 0) 0L else tx - lastTx
                    val rxRate = if (lastRx < 0) 0L else rx - lastRx
                    lastTx = tx
                    lastRx = rx
                    val direct = proxy.directTraffic()
                    val (directTxRate, directRxRate) = lastDirect?.let { direct.first - it.first to direct.second - it.second } ?: (0L to 0L)
                    lastDirect = direct
                    LiveStatsRecorder.record(txRate, rxRate, directTxRate, directRxRate, proxy.boxOrNull)
                    val traffic = TrafficData(proxy.profile.id, proxy.profile.tx + tx, proxy.profile.rx + rx)
                    broadcast {
                        it.cbSpeedUpdate(txRate, rxRate)
                        it.cbTrafficUpdate(traffic)
                    }
                    delay(1000L)
                }
                LiveStatsRecorder.stopped()
            }
        }

        override fun updateRuleSets(): String {
            val box = data?.proxy?.boxOrNull ?: return """{"updated":0,"error":"not running"}"""
            val result = box.updateRuleSets()
            return org.json.JSONObject()
                .put("updated", result?.updated ?: 0)
                .put("error", result?.error.orEmpty())
                .toString()
        }

        override fun submitVpnChallenge(tag: String, challengeId: String, response: String): String =
            VpnAuthRuntime.submit(tag, challengeId, response)

        override fun cancelVpnChallenge(tag: String, challengeId: String) {
            VpnAuthRuntime.cancel(tag, challengeId)
        }

        override fun resetTraffic(profileIds: LongArray) {
            data?.proxy?.takeIf { it.profile.id in profileIds }?.resetTraffic()
        }

        override fun liveStats(session: Long, since: Long): LiveStatsBatch = LiveStatsRecorder.batch(session, since)

        override fun close() {
            callbacks.kill()
            statsJob?.cancel()
            data = null
        }
    }

    /** The life cycle both services run, written once as default methods. */
    interface Interface {
        val data: Data
        val tag: String
        var upstreamInterfaceName: String?

        fun createNotification(profileName: String): ServiceNotification

        fun onBind(intent: Intent): IBinder? = if (intent.action == Action.SERVICE) data.binder else null

        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            DataStore.baseService = this
            if (data.state == State.Stopped) startRunner()
            return Service.START_NOT_STICKY
        }

        fun startRunner() {
            this as Context
            if (!data.receiverRegistered) {
                ContextCompat.registerReceiver(
                    this, data.receiver,
                    IntentFilter().apply {
                        addAction(Action.CLOSE)
                        addAction(Action.RELOAD)
                        addAction(Action.SWITCH_PROFILE)
                        addAction(Action.SWITCH_NEXT)
                        addAction(Action.SWITCH_PREVIOUS)
                        addAction(Action.REFRESH_WIFI_STATE)
                        addAction(Action.RESET_UPSTREAM_CONNECTIONS)
                        addAction(Action.REFRESH_NOTIFICATION)
                        addAction(Action.AUTO_SELECTOR_AUTOMATIC)
                    },
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                data.receiverRegistered = true
            }
            data.changeState(State.Connecting)
            startProxy()
        }

        /** Loads the selected profile and brings the core up with it. */
        fun startProxy() {
            data.connectingJob = runOnMainDispatcher {
                try {
                    val profile = onDefaultDispatcher { SagerDatabase.proxyDao.getById(DataStore.selectedProxy) }
                    if (profile == null) {
                        onNoProfile()
                        return@runOnMainDispatcher
                    }
                    val proxy = ProxyInstance(profile, this@Interface)
                    data.proxy = proxy
                    data.notification = createNotification(ServiceNotification.genTitle(profile))
                    preInit()
                    startProcesses()
                    lateInit()
                    data.changeState(State.Connected)
                } catch (_: CancellationException) {
                } catch (e: Throwable) {
                    failRunner(e.readableMessage)
                } finally {
                    data.connectingJob = null
                }
            }
        }

        fun onNoProfile() {
            stopRunner(false, (this as Context).getString(R.string.profile_empty))
        }

        /** Builds the core's config for the profile. */
        suspend fun preInit() {
            val proxy = data.proxy!!
            // An auto selector with no ranked members is measured first, so the core runs the best
            // ones; not again when a rebuild has just ranked it, even if no member answered.
            AutoSelectorSelectorId.find(proxy.profile)?.let { id ->
                val ranked = synchronized(AutoSelectorRuntime.lock) {
                    AutoSelectorRuntime.rankedFor.also { AutoSelectorRuntime.rankedFor = null }
                } == proxy.profile.id
                if (!ranked && onDefaultDispatcher { needsRankingSafely(id) }) {
                    AutoSelectorRuntime.measure(this, proxy.profile.id, id, emptyList())
                }
            }
            onDefaultDispatcher { proxy.init() }
        }

        /** Starts the core. */
        suspend fun startProcesses() {
            val proxy = data.proxy!!
            proxy.launch()
            synchronized(AutoSelectorRuntime.lock) { AutoSelectorRuntime.startedProxy = proxy }
        }

        suspend fun lateInit() {
            val proxy = data.proxy!!
            watchWifiRules(proxy)
            VpnAuthRuntime.onStarted(proxy)
            AutoSelectorBackend.onStarted(this, proxy)
        }

        suspend fun killProcesses() {
            val proxy = data.proxy ?: return
            persistStats()
            VpnAuthRuntime.onClosed(proxy)
            AutoSelectorRuntime.onClosed(proxy)
            proxy.close()
            data.proxy = null
        }

        /** Reports [message]; unless [keepState], the service stops with it. */
        fun failRunner(message: String, keepState: Boolean = false, showNotification: Boolean = true, fatal: Boolean = false) {
            if (fatal) Logs.e("$tag: $message") else Logs.w("$tag: $message")
            if (showNotification) Toast.makeText(this as Context, message, Toast.LENGTH_LONG).show()
            if (!keepState) stopRunner(false, message)
        }

        fun stopRunner(restart: Boolean = false, msg: String? = null) {
            if (data.state == State.Stopping) return
            data.changeState(State.Stopping)
            runOnMainDispatcher {
                data.connectingJob?.cancelAndJoin()
                this@Interface as Service
                withContext(NonCancellable) {
                    try {
                        killProcesses()
                    } catch (e: Exception) {
                        Logs.w(e)
                    }
                }
                if (data.receiverRegistered) {
                    unregisterReceiver(data.receiver)
                    data.receiverRegistered = false
                }
                data.notification?.destroy()
                data.notification = null
                data.changeState(State.Stopped, msg)
                if (restart) startRunner() else {
                    if (DataStore.baseService === this@Interface) DataStore.baseService = null
                    stopSelf()
                }
            }
        }

        /** Restarts with the selected profile, or stops when there is none. */
        fun reload() {
            if (DataStore.selectedProxy == 0L) {
                onNoProfile()
            } else if (data.state.canStop) {
                stopRunner(true)
            } else if (data.state == State.Stopped) {
                startRunner()
            }
        }

        fun switchProfile(profileId: Long) {
            DataStore.selectedProxy = profileId
            reload()
        }

        fun switchRelative(offset: Int) {
            runOnDefaultDispatcher {
                val next = ProfileOrder.INSTANCE.neighbour(DataStore.selectedProxy, offset) ?: return@runOnDefaultDispatcher
                runOnMainDispatcher { switchProfile(next.id) }
            }
        }

        /** Stores the running profile's traffic with the profile. */
        fun persistStats() {
            data.proxy?.persistStats()
        }

        /** Hands the core the Wi-Fi state when its rules need it. */
        fun watchWifiRules(instance: ProxyInstance) {
            val box = instance.boxOrNull ?: return
            if (box.needWIFIState()) box.updateWIFIState()
        }
    }
}
