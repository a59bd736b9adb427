/*
 * Drives a real ProxyService from MainActivity's Connect button and checks that the shared
 * LiveHistory series behind the live graphs page counts the traffic the core carries. Robolectric
 * creates the service, and its binder is registered for the Action.SERVICE bind intent, so the
 * activity binds to that same instance. The start intent the button issues is then replayed into
 * the controller by hand. Traffic goes as HTTP CONNECT requests into the core's first inbound: one
 * through the socks outbound and one to a local server routed direct. The summed samples are then
 * compared field by field, and the test ends by stopping the core.
 */
package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.dravotia.standin.CoreInstance
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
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
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveGraphsFragmentTest {

    @Test
    fun graphsReceiveTheServiceLiveStats() {
        DataStore.serviceMode = "proxy"
        // The route sends loopback targets direct; the rest goes through the proxy.
        DataStore.currentRouteId = RouteManager.save(RouteProfile().apply {
            name = "r"; rules.add(RouteRule().apply { ip_cidr.add("127.0.0.0/8"); outbound_id = -2L })
        })
        // The socks profile is put in a newly inserted group and selected, so the Connect button
        // starts the core with it.
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(
            ProxyEntity(groupId = group, type = "socks", name = "n", outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":1080}""")
        )
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        val service = controller.get()
        // Robolectric only hands back a binder for an intent registered here, so this links the
        // activity's bind to the controller's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, ProxyService::class.java).setAction(Action.SERVICE),
            ComponentName(app, ProxyService::class.java),
            service.data.binder,
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.fab.performClick()
        // The click only records a start request; startCommand runs it on the same service
        // instance with that recorded intent.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        main.onNavigationItemSelected(main.binding.navView.menu.findItem(R.id.nav_live_graphs))

        val series = LiveHistory.INSTANCE.series
        // The service samples once a (real) second; the fake clock moves less than that meanwhile.
        for (i in 0 until 120) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            if (series.size > 0 && service.data.state == BaseService.State.Connected) break
            Thread.sleep(250)
        }
        assertTrue(series.size > 0)
        // Before any test traffic, the newest sample of field 0 is exactly zero.
        assertEquals(0f, series.value(0, series.size - 1), 0f)

        // 1000 bytes echoed through the proxy; 100 bytes up and 3000 down through a CONNECT routed direct.
        val loopback = InetAddress.getLoopbackAddress()
        // The inbound port is read from the JSON config of the last core instance created, which
        // is the one this service just started.
        val port = CoreInstance.created.last().config.getJSONArray("inbounds").getJSONObject(0).getInt("listen_port")
        // With backlog 1 and a single accept, the thread serves exactly one connection: it reads
        // the 100 uploaded bytes before sending 3000.
        val server = ServerSocket(0, 1, loopback)
        thread { server.accept().use { it.getInputStream().readNBytes(100); it.getOutputStream().write(ByteArray(3000)) } }
        // Sends a bare CONNECT and requires the exact 200 status line and blank line, read by
        // length, before any payload; after that the socket is a raw tunnel.
        fun connect(target: String) = Socket(loopback, port).also {
            val established = "HTTP/1.1 200 Connection established\r\n\r\n"
            it.getOutputStream().write("CONNECT $target HTTP/1.1\r\n\r\n".toByteArray())
            assertEquals(established, String(it.getInputStream().readNBytes(established.length)))
        }
        connect("example.com:443").use { it.getOutputStream().write(ByteArray(1000)); it.getInputStream().readNBytes(1000) }
        connect("127.0.0.1:${server.localPort}").use {
            it.getOutputStream().write(ByteArray(100))
            it.getInputStream().readNBytes(3000)
        }
        server.close()
        // Proxy row: fields 0 (down) and 1 (up); Direct row: 2 (down) and 3 (up).
        val sums = { (0..3).map { f -> (0 until series.size).sumOf { series.value(f, it).takeIf { v -> !v.isNaN() }?.toDouble() ?: 0.0 } } }
        // Samples arrive asynchronously, so the totals are polled for up to 40 rounds. They are
        // then asserted once more, so a timeout fails showing the actual values.
        for (i in 0 until 40) {
            if (sums() == listOf(1000.0, 1000.0, 3000.0, 100.0)) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(250)
        }
        assertEquals(listOf(1000.0, 1000.0, 3000.0, 100.0), sums())
        // Stop the core, so its loopback inbound is free for the next test.
        main.binding.fab.performClick()
        // Up to 200 rounds of idling plus 20 ms sleeps; the loop asserts nothing and only waits
        // for Stopped.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (service.data.state == BaseService.State.Stopped) break
            Thread.sleep(20)
        }
    }
}
