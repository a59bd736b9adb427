/*
 * Runs a group URL test through the test panel against a local HTTP server that answers 204. Setup
 * points DataStore.testUrl at that server and registers a bare CoreBinder for the core service
 * intent, so the session client reaches it in-process. A minimal Host fragment inflates the panel
 * layout under the app theme, and the controller wraps that binding for one group. The test reads
 * the controller's ranking and unavailable lists once TestSessionClient reports three finished
 * rows and the panel has rendered that state.
 */
package io.nekohasekai.sagernet.ui.test

import android.content.ComponentName
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreBinder
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutTestPanelBinding
import io.nekohasekai.sagernet.ktx.app
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestPanelTest {

    /**
     * Exposes the inflated binding to TestPanelController; cloning the inflater with
     * Theme_SagerNet makes the layout inflate under the app theme whatever theme the host activity
     * has.
     */
    class Host : Fragment() {
        lateinit var binding: LayoutTestPanelBinding
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
            val themed = inflater.cloneInContext(ContextThemeWrapper(requireContext(), R.style.Theme_SagerNet))
            binding = LayoutTestPanelBinding.inflate(themed, container, false)
            return binding.root
        }
    }

    private lateinit var server: HttpServer

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        DataStore.testUrl = "http://127.0.0.1:${server.address.port}/"
        // The binder is registered without building a CoreService, so binds for the core intent
        // get this CoreBinder directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), CoreBinder(),
        )
    }

    @After
    fun close() = server.stop(0)

    /**
     * Polls up to 500 times, about ten seconds, and returns without failing; the assertions after
     * each wait catch a timeout.
     */
    private fun await(what: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
    }

    /** A group's URL test through the panel: the ranking holds the answered profiles, and 'remove
     * unavailable' deletes the one that failed. */
    @Test
    fun rankingAndRemoveUnavailable() {
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        fun profile(port: Int) = SagerDatabase.proxyDao.addProxy(ProxyEntity(
            groupId = group, type = "socks", name = "node-$port",
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":$port}""",
        ))
        // ok1 and ok2 both point at the HTTP server's port, so both are expected to answer.
        val ok1 = profile(server.address.port)
        val ok2 = profile(server.address.port)
        // Binds a free port and closes it at once, so nothing listens there and this profile's
        // test fails.
        val bad = profile(ServerSocket(0).use { it.localPort })

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_SagerNet)
        val host = Host()
        // commitNow runs onCreateView before returning, so host.binding is set when the controller
        // reads it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        val panel = TestPanelController(host, host.binding, group)

        assertEquals(true, TestSessionClient.startGroup(0, group))
        // The session is done once it stops running with all three rows; the panel still has to
        // render that final state, hence the second wait.
        await { TestSessionClient.state.value.let { !it.running && it.rows.size == 3 } }
        await { panel.rendered?.running == false }

        assertEquals(setOf(ok1, ok2), panel.ranking().toSet())
        assertEquals(listOf(bad), panel.unavailable())

        // With the confirmation skipped, removeUnavailable deletes without showing a dialog.
        DataStore.skipDeleteConfirmation = true
        panel.removeUnavailable()
        await { SagerDatabase.proxyDao.getById(bad) == null }
        assertNull(SagerDatabase.proxyDao.getById(bad))
        assertNotNull(SagerDatabase.proxyDao.getById(ok1))
    }
}
