/*
 * Runs an auto-selector profile through ProxyService over two socks members: one on a port nothing
 * listens on, one on the port of a local HTTP server that answers /generate_204 and is also the
 * test URL. One test collects the statuses reported to a registered callback until the reachable
 * member is selected; the other starts with a pool holding only the dead member and waits for a
 * rebuilt run on the member left out.
 */
package io.nekohasekai.sagernet.bg.autoselector

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.dravotia.standin.CoreInstance
import io.nekohasekai.sagernet.ktx.app
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoSelectorMonitorTest {

    private fun profile(group: Long, port: Int, latency: Int = 0) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(
            groupId = group, type = "socks", name = "node-$port", latency = latency,
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":$port}""",
        )
    )

    /**
     * An autoselector in a group of its own, with gids naming the members' group and pool given as
     * comma-separated ids, so "$closed,$reachable" becomes [closed, reachable].
     */
    private fun selector(members: Long, pool: String) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(
            groupId = SagerDatabase.groupDao.insert(ProxyGroup()), type = "autoselector", name = "auto",
            outboundJson = """{"type":"autoselector","gids":[$members],"pool":[$pool]}""",
        )
    )

    /**
     * Binds loopback on a free port and answers /generate_204 with 204 and no body (length -1);
     * also points the test URL at it and selects proxy mode.
     */
    private fun testServer() = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        start()
        DataStore.testUrl = "http://127.0.0.1:${address.port}/generate_204"
        DataStore.serviceMode = "proxy"
    }

    /** Connected over a stale ranking whose best member no longer answers, the core's probes move to the reachable one and the runtime publishes it. */
    @Test
    fun monitorEndsOnTheReachableMember() {
        val server = testServer()
        try {
            val members = SagerDatabase.groupDao.insert(ProxyGroup())
            // The port is released at once, so nothing listens there and this member never
            // answers.
            val closed = profile(members, ServerSocket(0).use { it.localPort })
            val reachable = profile(members, server.address.port)
            DataStore.selectedProxy = selector(members, "$closed,$reachable")
            val updates = CopyOnWriteArrayList<AutoSelectorStatus>()
            val controller = Robolectric.buildService(ProxyService::class.java).create()
            val service = controller.get()
            // Only autoselector statuses are kept, parsed as they arrive; the copy-on-write list
            // lets the polling loop read while callbacks append.
            service.data.binder.registerCallback(object : ISagerNetServiceCallback.Stub() {
                override fun stateChanged(state: Int, profileName: String?, msg: String?) {}
                override fun cbSpeedUpdate(txRate: Long, rxRate: Long) {}
                override fun cbTrafficUpdate(data: TrafficData?) {}
                override fun cbAutoSelectorUpdate(title: String) {
                    updates += AutoSelectorStatus.parse(title)
                }
                override fun cbVpnAuthUpdate(json: String?) {}
            }, 0)
            controller.withIntent(Intent(app, ProxyService::class.java)).startCommand(0, 1)

            // The member marked selected in the newest status, or null before any status.
            fun selected() = updates.lastOrNull()?.members?.firstOrNull { it.selected }
            // return@repeat only ends the current pass, so once both conditions hold the remaining
            // passes just idle the looper without sleeping.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (service.data.state == BaseService.State.Connected && selected()?.tag == "auto-$reachable") return@repeat
                Thread.sleep(20)
            }
            assertEquals(BaseService.State.Connected, service.data.state)
            assertNotNull(selected())
            assertEquals("auto-$reachable", selected()!!.tag)
            // Only the reachable member counts as alive.
            assertEquals(1, updates.last().membersAlive)
            // Idling after stopRunner lets the posted stop work run before the test ends.
            service.stopRunner(false)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.stop(0)
        }
    }

    /** When no running member answers, the selector is ranked again and the service restarts on the one that does. */
    @Test
    fun exhaustedRunIsRebuilt() {
        val server = testServer()
        // A loopback listener with backlog 16, held open for the whole test so the working
        // member's port stays bound.
        val open = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        try {
            val members = SagerDatabase.groupDao.insert(ProxyGroup())
            val closed = profile(members, ServerSocket(0).use { it.localPort })
            val working = profile(members, open.localPort, latency = 100)
            // The pool holds only the closed member, so the first run has nothing that answers.
            DataStore.selectedProxy = selector(members, "$closed")
            val controller = Robolectric.buildService(ProxyService::class.java).create()
            controller.withIntent(Intent(app, ProxyService::class.java)).startCommand(0, 1)
            val service = controller.get()

            // The running core's first outbound's member list as JSON text, or null whenever the
            // newest core is not running.
            fun runs() = CoreInstance.created.lastOrNull()?.takeIf { it.isRunning }
                ?.config?.getJSONArray("outbounds")?.getJSONObject(0)?.getJSONArray("outbounds")?.toString()
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (service.data.state == BaseService.State.Connected && runs() == "[\"auto-$working\"]") return@repeat
                Thread.sleep(20)
            }
            assertEquals("[\"auto-$working\"]", runs())
            assertEquals(BaseService.State.Connected, service.data.state)
            // The stored pool is rewritten to the working member alone.
            assertEquals(listOf(working), AutoSelectorProfiles.load(DataStore.selectedProxy)!!.pool)
            service.stopRunner(false)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            open.close()
            server.stop(0)
        }
    }
}
