/*
 * Checks that a rule-set update, run against the running proxy service, downloads only the sets
 * that the active route names. The catalog file lists two tags, both served from the loopback
 * server, while the saved route refers only to geosite-a. Once the service reports Connected,
 * runRuleSetUpdate through its binder must return the pair 1 to an empty string, and the server's
 * first recorded request must be /a.srs. The service is then stopped, and the test waits for
 * Stopped.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Looper
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuleSetUpdateTest {

    private val server = MockWebServer()

    @After
    fun stop() = server.close()

    @Test
    fun theServiceFetchesTheRuleSetsTheActiveRouteNames() {
        server.start()
        // One response is queued, matching the single download the test expects.
        server.enqueue(MockResponse.Builder().body("set").build())
        // The catalog is written straight to its file, so no index fetch is needed to know both
        // tags and their URLs.
        File(app.filesDir, RouteManager.CATALOG_FILE)
            .writeText("""[{"tag":"geosite-a","url":"${server.url("/a.srs")}"},{"tag":"geosite-b","url":"${server.url("/b.srs")}"}]""")
        DataStore.currentRouteId = RouteManager.save(RouteProfile().apply {
            rules.add(RouteRule().apply { rule_set.add("geosite-a"); outbound_id = -2L })
        })
        DataStore.serviceMode = "proxy"
        // A socks outbound is selected so that the service has a profile to start in proxy mode.
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(ProxyEntity(
            groupId = SagerDatabase.groupDao.insert(ProxyGroup()), type = "socks",
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":1080}""",
        ))
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        controller.withIntent(Intent(app, ProxyService::class.java)).startCommand(0, 1)
        val data = controller.get().data
        // Polls for Connected, idling the main looper and sleeping 20 ms between checks, for at
        // most 200 rounds.
        repeat(200) {
            if (data.state == BaseService.State.Connected) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // runRuleSetUpdate is a suspend call, so runBlocking holds the test thread until it
        // returns.
        assertEquals(1 to "", runBlocking { runRuleSetUpdate(data.binder) })
        assertEquals("/a.srs", server.takeRequest().url.encodedPath)
        controller.get().stopRunner()
        repeat(200) {
            // Here `return` leaves the test itself as soon as the service reports Stopped.
            if (data.state == BaseService.State.Stopped) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
