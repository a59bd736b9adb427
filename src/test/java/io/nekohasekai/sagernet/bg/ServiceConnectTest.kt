/*
 * Drives the proxy service end to end under Robolectric. Profiles go into the database, the FAB or
 * another entry point asks for a start, and since Robolectric only records started services, the
 * recorded intent is fed to a ServiceController by hand. Binds to the proxy and core services are
 * answered with real binders, so the activity follows state changes. Each test waits on the
 * service state by idling the main looper, then checks the core's config, counted traffic, toasts,
 * the Log page or values set on the Settings page.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.dravotia.standin.CoreInstance
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.proto.CoreConfigs
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.LogcatFragment
import io.nekohasekai.sagernet.outbound.config.ExitHop
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.QuickDisableShortcut
import io.nekohasekai.sagernet.ui.SettingsFragment
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import io.nekohasekai.sagernet.ui.settings.WarpSettingsFragment
import io.nekohasekai.sagernet.ui.warp.WarpClient
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceConnectTest {

    /**
     * An HTTP CONNECT request for the mixed inbound and the exact reply expected; tests read
     * CONNECTED.length bytes for it, so its bytes must match the inbound's answer.
     */
    private companion object {
        const val CONNECT = "CONNECT example.com:443 HTTP/1.1\r\n\r\n"
        const val CONNECTED = "HTTP/1.1 200 Connection established\r\n\r\n"
    }

    /**
     * Inserted on first use; JUnit makes a new instance per test, so each test inserts one group.
     */
    private val group by lazy { SagerDatabase.groupDao.insert(ProxyGroup()) }

    /**
     * Stores a socks profile on port 1080 in that group and returns its id;
     * badProfileFailsWithItsMessage passes an empty server to get a start that fails.
     */
    private fun profile(server: String) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(
            groupId = group, type = "socks", name = "node-$server",
            outboundJson = """{"type":"socks","server":"$server","server_port":1080}""",
        )
    )

    /** The system's part: the FAB's start request reaches the proxy service, and binds reach it. */
    private fun proxyService(): ServiceController<ProxyService> {
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        // Any bind with the SERVICE action gets this instance's binder, so the activity talks to
        // the same service the test starts with startCommand.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, ProxyService::class.java).setAction(Action.SERVICE),
            ComponentName(app, ProxyService::class.java),
            controller.get().data.binder,
        )
        return controller
    }

    private fun awaitState(service: ProxyService, state: BaseService.State) {
        // Polls up to 200 times, idling the main looper then sleeping 20 ms, about 4 s in all; the
        // sleep gives work off the main looper time to run, and the final assert reports the state
        // actually reached.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (service.data.state == state) return
            Thread.sleep(20)
        }
        assertEquals(state, service.data.state)
    }

    private fun start(controller: ServiceController<ProxyService>, activity: MainActivity) {
        shadowOf(app).clearStartedServices() // the binds made so far
        activity.binding.fab.performClick()
        // The FAB only asks for a start, which Robolectric records; the intent must name
        // ProxyService and is then delivered by hand with flags 0 and start id 1.
        val started = shadowOf(app).nextStartedService
        assertEquals(ProxyService::class.java.name, started.component!!.className)
        controller.withIntent(started).startCommand(0, 1)
    }

    /** The drawer's Settings page, or its sub-screen [className], opened in [activity] (binds reach the core service). */
    private fun settingsPage(activity: MainActivity, className: String? = null): PreferenceFragmentCompat {
        val core = Robolectric.buildService(CoreService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), core.onBind(CoreService.intent(app)),
        )
        // Without a class name the drawer's Settings item opens the top page; otherwise
        // openSettingsScreen opens that sub-screen directly.
        if (className == null) activity.binding.navView.menu.performIdentifierAction(R.id.nav_settings, 0)
        else activity.openSettingsScreen(className, "")
        // Fragment transactions commit on the main looper, so it is idled before the lookups
        // below.
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as SettingsFragment
        // The preferences live in the child fragment at R.id.settings inside the SettingsFragment
        // host.
        return host.childFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    @Test
    fun fabConnectsSelectedProfileAndDisconnects() {
        // Proxy mode keeps the FAB off the VPN permission path that
        // fabInVpnModeAsksForPermissionThenStartsVpnService follows.
        DataStore.serviceMode = "proxy"
        DataStore.selectedProxy = profile("127.0.0.1")
        val controller = proxyService()
        val service = controller.get()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        start(controller, activity)
        awaitState(service, BaseService.State.Connected)
        // The latest CoreInstance is the one this start made; its first outbound must carry the
        // selected profile's server and port.
        val core = CoreInstance.created.last()
        assertTrue(core.isRunning)
        val outbound = core.config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("127.0.0.1", outbound.getString("server"))
        assertEquals(1080, outbound.getInt("server_port"))
        assertEquals(activity.getString(R.string.service_button_stop), activity.binding.fab.text.toString())
        // Traffic through the local inbound is counted for the profile and stored when it stops.
        Socket(InetAddress.getLoopbackAddress(), CoreConfigs.MIXED_PORT).use {
            // After the CONNECT exchange, 1000 payload bytes are sent and CONNECTED.length + 1000
            // bytes read, so the payload must come back; tx and rx of exactly 1000 each leave the
            // CONNECT request and reply out of the counts.
            it.getOutputStream().write(CONNECT.toByteArray() + ByteArray(1000))
            it.getInputStream().readNBytes(CONNECTED.length + 1000)
        }

        activity.binding.fab.performClick()
        awaitState(service, BaseService.State.Stopped)
        assertFalse(core.isRunning)
        val stored = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)!!
        assertEquals(1000L, stored.tx)
        assertEquals(1000L, stored.rx)
        assertEquals(activity.getString(R.string.service_button_connect), activity.binding.fab.text.toString())
    }

    /** The core's log on the Log page: its start, a connection through the mixed inbound with its destination and
     * outbound, an error, its stop; the page's filter on a level keeps that level's lines. */
    @Test
    fun logPageShowsTheCoreLogAndFiltersALevel() {
        DataStore.serviceMode = "proxy"
        DataStore.selectedProxy = profile("127.0.0.1")
        val controller = proxyService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        start(controller, activity)
        awaitState(controller.get(), BaseService.State.Connected)
        // A proxy request, read up to its answer; then bytes of no proxy protocol, read until the core closes.
        for ((request, answer) in listOf(CONNECT to CONNECTED.length, "\u0000" to 1)) {
            Socket(InetAddress.getLoopbackAddress(), CoreConfigs.MIXED_PORT).use {
                it.getOutputStream().write(request.toByteArray())
                it.getInputStream().readNBytes(answer)
            }
        }
        activity.binding.fab.performClick()
        awaitState(controller.get(), BaseService.State.Stopped)

        activity.onNavigationItemSelected(activity.binding.navView.menu.findItem(R.id.nav_logcat))
        val text = { activity.findViewById<TextView>(R.id.textview)?.text?.toString().orEmpty() }
        // Entries match as substrings; the process-connection line ends at the client's address
        // because its source port differs each run.
        val expected = listOf(
            "INFO inbound/mixed[mixed-in]: tcp server started at 127.0.0.1:${CoreConfigs.MIXED_PORT}",
            "INFO outbound/socks[proxy]: started",
            "inbound/mixed[mixed-in]: inbound connection to example.com:443",
            "outbound/socks[proxy]: outbound connection to example.com:443",
            "inbound/mixed[mixed-in]: process connection from 127.0.0.1:",
            "INFO core stopped",
        )
        // The page fills in later: up to 100 passes each advance main-looper time by 500 ms so
        // delayed posts run, stopping once every line is present.
        for (i in 0 until 100) {
            if (expected.all { text().contains(it) }) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        for (line in expected) assertTrue(text(), text().contains(line))

        val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as LogcatFragment
        // Opens the filter field from the toolbar and types ERROR; a second of looper time lets
        // the filter apply before the text is compared.
        page.toolbar!!.menu.performIdentifierAction(R.id.action_log_filter, 0)
        activity.findViewById<EditText>(R.id.log_search)!!.setText("ERROR")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Only the part after each line's last ': ' is compared, so exactly one ERROR line must
        // remain.
        assertEquals(listOf("unknown inbound protocol"), text().lines().map { it.substringAfterLast(": ") })
    }

    @Test
    fun modeChangedOnSettingsPageIsFollowedByTheFab() {
        // The test starts in vpn mode; if the change to proxy made on the Settings page were not
        // followed, the FAB would take the VPN permission path and start() would find no
        // ProxyService start.
        DataStore.serviceMode = "vpn"
        DataStore.selectedProxy = profile("127.0.0.1")
        val controller = proxyService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // callChangeListener runs the preference's listener as a user's choice would; the value is
        // stored only when the listener accepts it.
        settingsPage(activity).findPreference<ListPreference>("serviceMode")!!
            .apply { if (callChangeListener("proxy")) value = "proxy" }

        start(controller, activity)
        awaitState(controller.get(), BaseService.State.Connected)
        assertEquals(activity.getString(R.string.service_button_stop), activity.binding.fab.text.toString())
        activity.binding.fab.performClick()
        awaitState(controller.get(), BaseService.State.Stopped)
        assertEquals(activity.getString(R.string.service_button_connect), activity.binding.fab.text.toString())
    }

    @Test
    fun coreListensOnMixedPortSetOnSettingsPage() {
        DataStore.serviceMode = "proxy"
        DataStore.selectedProxy = profile("127.0.0.1")
        val controller = proxyService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ServerSocket(0) takes a free port from the system and closes it again, leaving it for
        // the core to bind.
        val port = ServerSocket(0).use { it.localPort }
        settingsPage(activity).findPreference<EditTextPreference>("mixedPort")!!
            .apply { if (callChangeListener("$port")) text = "$port" }

        start(controller, activity)
        awaitState(controller.get(), BaseService.State.Connected)
        // The CONNECT reply, then 10 bytes written and 10 read back, show the core serves proxied
        // traffic on the new port.
        Socket(InetAddress.getLoopbackAddress(), port).use {
            it.getOutputStream().write(CONNECT.toByteArray())
            assertEquals(CONNECTED, String(it.getInputStream().readNBytes(CONNECTED.length)))
            it.getOutputStream().write(ByteArray(10))
            assertEquals(10, it.getInputStream().readNBytes(10).size)
        }
        activity.binding.fab.performClick()
        awaitState(controller.get(), BaseService.State.Stopped)
    }

    @Test
    fun warpExitFailsWithoutIdentityThenLeavesThroughGeneratedOne() {
        DataStore.serviceMode = "proxy"
        DataStore.selectedProxy = profile("127.0.0.1")
        val controller = proxyService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val warp = settingsPage(activity, WarpSettingsFragment::class.java.name)
        warp.findPreference<ListPreference>("exitThrough")!!.apply { if (callChangeListener("warp")) value = "warp" }

        start(controller, activity)
        // With no WARP identity stored yet, the start fails and the service ends Stopped; the
        // toast must equal what ExitHop.error gives for the current generator settings.
        awaitState(controller.get(), BaseService.State.Stopped)
        assertEquals(ExitHop.error(SettingsMapper.generatorSettings()), ShadowToast.getTextOfLatestToast())

        warp.findPreference<Preference>("warpGenerate")!!.performClick()
        // Generation finishes off the test thread; up to 500 passes idle and sleep 20 ms until
        // WarpClient reports an identity, and later passes do nothing.
        repeat(500) { if (!WarpClient.isGenerated()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(WarpClient.isGenerated())
        start(controller, activity)
        awaitState(controller.get(), BaseService.State.Connected)
        val config = CoreInstance.created.last().config
        val outbounds = config.getJSONArray("outbounds").let { a -> (0 until a.length()).map(a::getJSONObject) }
        // The exit is the single outbound whose tag route.final names; it must be wireguard,
        // detour through the 'proxy' outbound and carry the stored WARP key, addresses and peer.
        val exit = outbounds.single { it.getString("tag") == config.getJSONObject("route").getString("final") }
        assertEquals("wireguard", exit.getString("type"))
        assertEquals("proxy", exit.getString("detour"))
        assertEquals(DataStore.warpPrivateKey, exit.getString("private_key"))
        val address = exit.getJSONArray("address")
        assertEquals(listOf(DataStore.warpIpv4, DataStore.warpIpv6), (0 until address.length()).map(address::getString))
        val peer = exit.getJSONArray("peers").getJSONObject(0)
        assertEquals(DataStore.warpPeerPublicKey, peer.getString("public_key"))
        // The stored endpoint is host:port, rebuilt here from the peer's address and port.
        assertEquals(DataStore.warpEndpoint, peer.getString("address") + ":" + peer.getInt("port"))
        activity.binding.fab.performClick()
        awaitState(controller.get(), BaseService.State.Stopped)
    }

    @Test
    fun badProfileFailsWithItsMessage() {
        DataStore.serviceMode = "proxy"
        DataStore.selectedProxy = profile("")
        val controller = proxyService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        start(controller, activity)
        awaitState(controller.get(), BaseService.State.Stopped)
        // The failure message for the empty server must start with 'server'.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("server"))
    }

    @Test
    fun disableShortcutStopsRunningService() {
        DataStore.serviceMode = "proxy"
        DataStore.selectedProxy = profile("127.0.0.1")
        val controller = proxyService()
        // Started directly, with no activity, so only the shortcut below can stop it.
        controller.withIntent(Intent(app, ProxyService::class.java)).startCommand(0, 1)
        awaitState(controller.get(), BaseService.State.Connected)

        Robolectric.buildActivity(QuickDisableShortcut::class.java).setup()
        awaitState(controller.get(), BaseService.State.Stopped)
    }

    @Test
    fun fabInVpnModeAsksForPermissionThenStartsVpnService() {
        DataStore.serviceMode = "vpn"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.fab.performClick()
        // In vpn mode the FAB first launches VpnRequestActivity instead of starting a service.
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(VpnRequestActivity::class.java.name, request.component!!.className)

        // Running that activity with the recorded intent must end in a start of VpnService.
        Robolectric.buildActivity(VpnRequestActivity::class.java, request).setup()
        assertEquals(VpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
