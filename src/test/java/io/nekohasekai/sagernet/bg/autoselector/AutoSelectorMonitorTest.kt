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

    private fun profile(group: Long, port: Int) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(
            groupId = group, type = "socks", name = "node-$port",
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":$port}""",
        )
    )

    /** Connected over a stale ranking whose best member no longer answers, the core's probes move to the reachable one and the runtime publishes it. */
    @Test
    fun monitorEndsOnTheReachableMember() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            DataStore.testUrl = "http://127.0.0.1:${server.address.port}/generate_204"
            DataStore.serviceMode = "proxy"
            val members = SagerDatabase.groupDao.insert(ProxyGroup())
            val closed = profile(members, ServerSocket(0).use { it.localPort })
            val reachable = profile(members, server.address.port)
            DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(
                ProxyEntity(
                    groupId = SagerDatabase.groupDao.insert(ProxyGroup()), type = "autoselector", name = "auto",
                    outboundJson = """{"type":"autoselector","gids":[$members],"pool":[$closed,$reachable]}""",
                )
            )
            val updates = CopyOnWriteArrayList<AutoSelectorStatus>()
            val controller = Robolectric.buildService(ProxyService::class.java).create()
            val service = controller.get()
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

            fun selected() = updates.lastOrNull()?.members?.firstOrNull { it.selected }
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (service.data.state == BaseService.State.Connected && selected()?.tag == "auto-$reachable") return@repeat
                Thread.sleep(20)
            }
            assertEquals(BaseService.State.Connected, service.data.state)
            assertNotNull(selected())
            assertEquals("auto-$reachable", selected()!!.tag)
            assertEquals(1, updates.last().membersAlive)
            service.stopRunner(false)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.stop(0)
        }
    }
}
