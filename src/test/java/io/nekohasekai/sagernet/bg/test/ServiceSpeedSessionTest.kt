package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.bg.CoreBinder
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.test.ServiceResults
import java.io.File
import java.net.ServerSocket
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceSpeedSessionTest {

    private val server = MockWebServer()

    @Before
    fun serve() = server.start()

    @After
    fun close() = server.close()

    /** A profile whose outbound server is the loopback server. */
    private fun profile() = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(
            groupId = SagerDatabase.groupDao.insert(ProxyGroup()), type = "socks", name = "node",
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":${server.port}}""",
        )
    )

    /** Runs one session of [kind] over [id] through the binder and waits for its end. */
    private fun session(kind: Int, id: Long): ProxyEntity {
        val binder = CoreBinder()
        val session = binder.startTest(TestSpec(kind, longArrayOf(id)), null)
        assertTrue(session > 0)
        repeat(500) { if (binder.runningTestSession() == session) Thread.sleep(20) }
        assertEquals(0, binder.runningTestSession())
        return SagerDatabase.proxyDao.getById(id)!!
    }

    /** The service test of one profile stores both checks: the answering one and the failing one. */
    @Test
    fun serviceTestStoresEveryCheck() {
        server.enqueue(MockResponse.Builder().code(200).build())
        val closed = ServerSocket(0).use { it.localPort }
        // Newer cached definitions, fetched just now, point the checks at this machine.
        File(app.noBackupFilesDir, "service_checks.attempt").writeText((System.currentTimeMillis() / 1000).toString())
        File(app.noBackupFilesDir, "service_checks.json").writeText(
            """{"version":1,"revision":99,"categories":[{"id":"web","name":"Web"}],"checks":[
            {"id":"up","name":"Up","category":"web","url":"${server.url("/up")}"},
            {"id":"down","name":"Down","category":"web","url":"http://127.0.0.1:$closed/"}]}"""
        )
        val checks = ServiceResults.parse(session(TestSession.KIND_SERVICE, profile()).serviceChecks)!!.checks
        assertEquals(listOf("up" to "available", "down" to "failed"), checks.map { it.id to it.status })
    }

    /** The speed test downloads from (and uploads to) the speed-test URL and stores the rates. */
    @Test
    fun speedTestStoresRates() {
        server.enqueue(MockResponse.Builder().body(Buffer().write(ByteArray(256 * 1024))).build())
        server.enqueue(MockResponse.Builder().code(200).build())
        DataStore.speedTestUrl = server.url("/speed").toString()
        val entity = session(TestSession.KIND_SPEED, profile())
        val rate = Regex("[\\d.]+ [KMG]bps")
        assertTrue(entity.dlSpeed!!, entity.dlSpeed!!.matches(rate))
        assertTrue(entity.ulSpeed!!, entity.ulSpeed!!.matches(rate))
    }
}
