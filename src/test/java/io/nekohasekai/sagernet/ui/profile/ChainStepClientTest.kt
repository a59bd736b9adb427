/*
 * Runs ChainStepClient over a two-hop chain of socks profiles, with a local HTTP server answering
 * 204 as the test URL. The first hop points at that server's port; the second points at a port
 * that was bound and immediately released, so nothing listens there. Binding to the core service
 * is routed to a fresh CoreBinder. The test polls the main looper until the callback delivers an
 * outcome. It must be Done, with a positive latency for hop 0 and, for hop 1 tested alone, a
 * latency of -1 plus an error message.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.ComponentName
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.bg.CoreBinder
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChainStepClientTest {

    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        start()
    }

    @After
    fun close() = server.stop(0)

    /** The step test through the client: the answering front hop is timed, the closed-port hop alone fails. */
    @Test
    fun stepOutcomePerHop() {
        // The test URL targets the same server, so a successful step gets the 204 reply.
        DataStore.testUrl = "http://127.0.0.1:${server.address.port}/"
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), CoreBinder(),
        )
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        fun hop(port: Int) = SagerDatabase.proxyDao.addProxy(
            ProxyEntity(
                groupId = group, type = "socks", name = "hop-$port",
                outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":$port}""",
            )
        )
        // `use` binds the socket, reads its port and closes it, leaving that port without a
        // listener.
        val closed = ServerSocket(0).use { it.localPort }
        var outcome: StepOutcome? = null
        // Hop ids are given in chain order, front hop first, which is what hop 0 and hop 1 refer
        // to below.
        ChainStepClient(longArrayOf(hop(server.address.port), hop(closed)), group) { outcome = it }.start()
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (outcome != null) return@repeat
            Thread.sleep(20)
        }

        // The cast fails the test if the outcome is still null or is not Done.
        val report = (outcome as StepOutcome.Done).report
        val front = report.results.single { it.hop == 0 }
        assertTrue(front.latency > 0)
        val alone = report.results.single { it.hop == 1 && it.alone }
        assertEquals(-1, alone.latency)
        assertTrue(alone.error.isNotEmpty())
    }
}
