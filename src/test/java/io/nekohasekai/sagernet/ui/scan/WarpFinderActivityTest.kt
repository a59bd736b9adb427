/*
 * Tests the WARP endpoint finder started from a profile's row menu in MainActivity, using two
 * loopback UDP sockets and a local HTTP server. A WireGuard profile is pointed at the silent
 * socket, and the default WARP list is replaced with both sockets. The finder activity is built
 * from the intent the menu's launcher recorded. Once use enables and is clicked, the finder's
 * result is handed back to MainActivity by hand, and the test waits until the stored profile's
 * port becomes the answering socket's.
 */
package io.nekohasekai.sagernet.ui.scan

import android.content.ComponentName
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.types.WireGuard
import io.nekohasekai.sagernet.scan.DefaultIpLists
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.ScanProfiles
import io.nekohasekai.sagernet.scan.ScannerStartup
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.MainActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WarpFinderActivityTest {

    /**
     * 1500 passes with a 20 ms sleep each allow about 30 seconds of real time before failing.
     */
    private fun until(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    @Test
    fun rowMenuFinderFindsTheAnsweringEndpointAndUseWritesIt() {
        val loopback = InetAddress.getLoopbackAddress()
        // One endpoint answers every handshake; the other is bound but stays silent.
        val answering = DatagramSocket(0, loopback)
        val silent = DatagramSocket(0, loopback)
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { answering.receive(packet) }.onFailure { return@thread }
                // Each reply carries the first 92 bytes of the buffer, whatever length the
                // received packet had, and goes back to the sender's address.
                answering.send(DatagramPacket(buf, 92, packet.socketAddress))
            }
        }
        // The data check's test URL points at this machine.
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
            // Every path gets status 204; the length of -1 tells HttpServer that no response body
            // follows.
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        try {
            DataStore.testUrl = "http://127.0.0.1:${http.address.port}/"
            // The app's start seeds the default lists; the WARP range list is then edited to
            // hold the two loopback endpoints.
            until { SagerDatabase.markerDao.get(ScannerStartup.MARKER_DEFAULT_IP_LISTS) != null }
            IpListsRepo.replaceEntries(
                DefaultIpLists.find(DefaultIpLists.WARP_WIREGUARD_NAME),
                listOf(IpListEntry("127.0.0.1", silent.localPort), IpListEntry("127.0.0.1", answering.localPort)),
            )
            // The profile starts on the silent port, so its port can only end up equal to the
            // answering one if the finder's choice is written back.
            val warp = WireGuard().apply {
                peer.address = "127.0.0.1"
                serverPort = silent.localPort
                peer.public_key = ScanProfiles.WARP_PEER_KEY
                // 44 Base64 characters decode to 32 bytes, the key length WireGuard uses.
                private_key = "A".repeat(43) + "="
                local_address.add("172.16.0.2/32")
            }
            val profile = runBlocking { ProfileManager.createProfile(1L, ProxyEntity().putOutbound(warp)) }
            val core = Robolectric.buildService(CoreService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                CoreService.intent(app), ComponentName(app, CoreService::class.java), core.onBind(CoreService.intent(app)),
            )

            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
            // Robolectric records the launch instead of starting the activity, and the finder is
            // then built from the recorded request's intent.
            fragment.itemMenu.warpFinder.launch(WarpFinderActivity.Request(profile.id))
            val request = shadowOf(main).nextStartedActivityForResult
            val finder = Robolectric.buildActivity(WarpFinderActivity::class.java, request.intent).setup().get()
            val use = finder.findViewById<android.view.View>(R.id.use)!!
            until { use.isEnabled }
            use.performClick()
            // Robolectric does not pass results between activities, so receiveResult delivers the
            // finder's code and data to MainActivity's launcher callback, whose handling updates
            // the profile.
            shadowOf(main).receiveResult(request.intent, shadowOf(finder).resultCode, shadowOf(finder).resultIntent)

            // Polled rather than read once, so an update that lands after receiveResult returns is
            // still seen.
            until { (ProfileManager.getProfile(profile.id)!!.outbound as WireGuard).serverPort == answering.localPort }
            assertEquals("127.0.0.1", ProfileManager.getProfile(profile.id)!!.outbound.server)
        } finally {
            http.stop(0)
            answering.close()
            silent.close()
        }
    }
}
