/*
 * Starts an auto-selector profile with no pool set, over a group holding a socks member on a
 * closed port and one on the port of a local HTTP server that answers /generate_204 and serves as
 * the test URL. Once the service is Connected, the stored pool and the core's selector outbound
 * must both hold only the reachable member.
 */
package io.nekohasekai.sagernet.bg.autoselector

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.dravotia.standin.CoreInstance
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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoSelectorRankTest {

    private fun profile(group: Long, port: Int) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(
            groupId = group, type = "socks", name = "node-$port",
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":$port}""",
        )
    )

    /** Starting an auto selector ranks its members by the URL test and runs the reachable one. */
    @Test
    fun runsTheReachableMember() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A 204 with response length -1 sends no body.
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            DataStore.testUrl = "http://127.0.0.1:${server.address.port}/generate_204"
            DataStore.serviceMode = "proxy"
            val members = SagerDatabase.groupDao.insert(ProxyGroup())
            // Freed at once, so nothing listens there; its id is not kept, as it only has to be
            // absent from the results.
            profile(members, ServerSocket(0).use { it.localPort })
            val reachable = profile(members, server.address.port)
            // The JSON has no pool, so starting the selector has to rank its members.
            val selector = SagerDatabase.proxyDao.addProxy(
                ProxyEntity(
                    groupId = SagerDatabase.groupDao.insert(ProxyGroup()), type = "autoselector", name = "auto",
                    outboundJson = """{"type":"autoselector","gids":[$members]}""",
                )
            )
            DataStore.selectedProxy = selector

            val controller = Robolectric.buildService(ProxyService::class.java).create()
            controller.withIntent(Intent(app, ProxyService::class.java)).startCommand(0, 1)
            val service = controller.get()
            // Up to 300 passes of idle and a 20 ms sleep; return@repeat ends one pass, not the
            // loop.
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                if (service.data.state == BaseService.State.Connected) return@repeat
                Thread.sleep(20)
            }
            assertEquals(BaseService.State.Connected, service.data.state)
            assertEquals(listOf(reachable), AutoSelectorProfiles.load(selector)!!.pool)
            val group = CoreInstance.created.last().config.getJSONArray("outbounds").getJSONObject(0)
            // Member tags are 'auto-' plus the profile id, so the list is ["auto-<reachable id>"].
            assertEquals("[\"auto-$reachable\"]", group.getJSONArray("outbounds").toString())
            service.stopRunner(false)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.stop(0)
        }
    }
}
