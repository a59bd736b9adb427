/*
 * Runs a resolver scan end to end against three loopback UDP sockets and checks that only the
 * resolvers that reply reach the result list, ordered by measured latency. Two daemon threads echo
 * each datagram back to its sender, one at once and one after 200 ms. The third socket receives
 * but never replies. A base list of the three ports and a dnstt profile feed a new scan, which is
 * started through CoreBinder and polled until ScanEngine reports it stopped or 30 seconds pass.
 * The finally block closes every socket, which also ends the echo threads.
 */
package io.nekohasekai.sagernet.bg.scan

import android.os.Looper
import io.nekohasekai.sagernet.bg.CoreBinder
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.outbound.types.Dnstt
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import io.nekohasekai.sagernet.scan.IpScansRepo
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanEngineTest {

    @Test
    fun loopbackScanFindsTheResolversThatAnswerFastestFirst() {
        val loopback = InetAddress.getLoopbackAddress()
        // One resolver answers every query at once, one after 200 ms; the third is bound but stays silent.
        val answering = DatagramSocket(0, loopback)
        val slow = DatagramSocket(0, loopback)
        val silent = DatagramSocket(0, loopback)
        // Replies by reusing the receive buffer as the answer. Once the socket is closed, receive
        // throws and the return from the thread lambda ends the loop.
        fun answer(socket: DatagramSocket, delayMs: Long) = thread(isDaemon = true) {
            val buf = ByteArray(1500)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { socket.receive(packet) }.onFailure { return@thread }
                // Sets the top bit of the third byte, the DNS header's QR flag, so the echoed
                // query reads as a response.
                buf[2] = (buf[2].toInt() or 0x80).toByte()
                Thread.sleep(delayMs)
                // Sends back only packet.length bytes, the size of the query just received, not
                // the whole 1500-byte buffer.
                socket.send(DatagramPacket(buf, packet.length, packet.socketAddress))
            }
        }
        answer(answering, 0)
        answer(slow, 200)
        try {
            // The list holds silent, slow, answering in that order, the reverse of the expected
            // result, so the final order can only come from latency.
            val base = IpList(
                name = "base",
                entries = listOf(IpListEntry("127.0.0.1", silent.localPort), IpListEntry("127.0.0.1", slow.localPort),
                    IpListEntry("127.0.0.1", answering.localPort)),
            )
            assertTrue(IpListsRepo.addIpList(base))
            val tunnel = Dnstt().apply {
                mode = "dnstt"
                domain = "t.example.com"
                public_key = "0".repeat(64)
                resolvers.lines = listOf("127.0.0.1")
            }
            // Stored under the factory's type name, as the editor stores a new profile.
            val profile = runBlocking { ProfileManager.createProfile(1L, ProxyEntity().putOutbound(tunnel).apply { type = "dnstt" }) }
            // The scan takes its candidates from the base list stored above and takes its profile
            // by id, so both must be saved before the scan is added.
            val scan = IpScansRepo.newIpScan(IpScan.Kind.Resolver).apply {
                name = "loopback"
                baseListId = base.id
                config.resolverProfileId = profile.id
            }
            assertTrue(IpScansRepo.addIpScan(scan))

            // Started as the scan screen starts it: through the service's binder into ScanEngine.
            val reply = JSONObject(CoreBinder().startScan(scan.id, StartMode.FromInitial.code)!!)
            assertEquals("", reply.getString("error"))
            val deadline = System.currentTimeMillis() + 30_000
            // Robolectric's main looper does not run on its own. Idling it on each pass lets work
            // posted to the main thread finish, and the deadline bounds the wait if the scan never
            // stops.
            while (ScanEngine.isRunning(scan.id) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }

            val stored = IpScansRepo.getIpScan(scan.id)!!
            // lastError is passed as the assertion message, so a run that did not complete shows
            // its stored error.
            assertEquals(stored.lastError, IpScan.Status.Completed, stored.status)
            val found = IpListsRepo.getEntries(stored.resultListId)
            // Timed on real elapsed time, the slow one shows its delay and sorts after the instant one.
            assertEquals(listOf(answering.localPort, slow.localPort), found.map { it.port })
            // The found list is the message, so a failure prints every entry with its latency.
            assertTrue(found.toString(), found[1].latencyMs >= 200)
            // The count is two because the silent resolver never enters the result.
            assertEquals(2, stored.found)
        } finally {
            answering.close()
            slow.close()
            silent.close()
        }
    }
}
