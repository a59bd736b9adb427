/*
 * Runs the binder's URL test over SOCKS profiles and checks the latency, error and timestamp each
 * one leaves in the database. A loopback HTTP server answers 204 on /generate_204 and counts its
 * hits, and DataStore.testUrl points at it. Two profiles name that server's port as their SOCKS
 * server; the third names a port nothing listens on. A second run over the failed profile alone
 * must still move its latencyAt forward.
 */
package io.nekohasekai.sagernet.bg.test

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.bg.CoreBinder
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlTestSessionTest {

    private lateinit var server: HttpServer
    private var hits = 0

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 sends headers with no body. Each request closes the exchange and
        // increments hits.
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close(); hits++ }
        server.start()
        DataStore.testUrl = "http://127.0.0.1:${server.address.port}/generate_204"
    }

    @After
    fun close() = server.stop(0)

    /**
     * Lazy, so every profile in the test shares one group that is inserted on first use.
     */
    private val group by lazy { SagerDatabase.groupDao.insert(ProxyGroup()) }

    private fun profile(port: Int) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(
            groupId = group, type = "socks", name = "node-$port",
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":$port}""",
        )
    )

    /** A port nothing listens on. */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    /** The binder's URL test over a group: reachable profiles get a latency, the failed one -1 and its error; a retest records its time. */
    @Test
    fun urlTestStoresLatenciesAndError() {
        val ok1 = profile(server.address.port)
        val ok2 = profile(server.address.port)
        val bad = profile(closedPort())
        val binder = CoreBinder()
        // A positive id means the session started, and that id is what runningTestSession reports
        // while it runs.
        val session = binder.startTest(TestSpec(TestSession.KIND_URL, longArrayOf(ok1, ok2, bad)), null)
        assertTrue(session > 0)
        // Polls in 20 ms steps for up to about ten seconds while this session is still running.
        // The check for zero then confirms the session ended rather than the wait running out.
        repeat(500) { if (binder.runningTestSession() == session) Thread.sleep(20) }
        assertEquals(0, binder.runningTestSession())

        for (id in listOf(ok1, ok2)) {
            val entity = SagerDatabase.proxyDao.getById(id)!!
            assertTrue(entity.latency > 0)
            assertEquals(null, entity.testError)
        }
        val failed = SagerDatabase.proxyDao.getById(bad)!!
        assertEquals(-1, failed.latency)
        assertTrue(!failed.testError.isNullOrEmpty())
        // Exactly two hits, one for each reachable profile; the closed port never reaches the
        // server.
        assertEquals(2, hits)

        // A retest that fails again, with the same latency, still records when it ran.
        val again = binder.startTest(TestSpec(TestSession.KIND_URL, longArrayOf(bad)), null)
        repeat(500) { if (binder.runningTestSession() == again) Thread.sleep(20) }
        // Compares against the entity read before the retest, so latencyAt must have been
        // rewritten even though latency stays -1.
        assertTrue(SagerDatabase.proxyDao.getById(bad)!!.latencyAt > failed.latencyAt)
    }
}
