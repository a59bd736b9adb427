/*
 * Exercises the resolver scan screens against real loopback sockets, with CoreService bound
 * in-process. The first case follows the whole path from a MasterDns profile editor: its
 * find-resolvers preference opens ResolverScanActivity for the profile's scan, and the scan
 * reaches a UDP responder. Then use-as-resolvers stores the result list and shows a dialog, and
 * saving the editor writes that list id into the outbound. The second case checks that a scan
 * ending before CoreService starts still makes the service enter the foreground and stop itself.
 * The third checks that result values line up under their column headers.
 */
package io.nekohasekai.sagernet.ui.scan

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreForeground
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.bg.scan.ScanNotification
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.types.MasterDns
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import io.nekohasekai.sagernet.scan.IpScansRepo
import io.nekohasekai.sagernet.ui.profile.MasterDnsSettingsActivity
import io.nekohasekai.sagernet.ui.profile.profileSettingsIntent
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ResolverScanActivityTest {

    /**
     * Each pass also moves the paused looper's clock 50 ms ahead, so delayed posts fire; 600
     * passes allow about 12 seconds of real sleep and 30 seconds of looper time before failing.
     */
    private fun until(done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** Scans go through the scan service, bound here as the system would bind it. */
    private fun bindCore() {
        val core = Robolectric.buildService(CoreService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), core.onBind(CoreService.intent(app)),
        )
    }

    @Test
    fun useAsResolversReachesTheEditorAndApplyStoresIt() {
        // A resolver on loopback that answers every query.
        val answering = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // Sends each datagram back with the top bit of the DNS header's third byte set, the QR
        // flag, so the query comes back as a response with its own id; the thread ends when
        // close() makes receive throw.
        thread(isDaemon = true) {
            val buf = ByteArray(1500)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { answering.receive(packet) }.onFailure { return@thread }
                buf[2] = (buf[2].toInt() or 0x80).toByte()
                answering.send(DatagramPacket(buf, packet.length, packet.socketAddress))
            }
        }
        try {
            // The base list holds only the loopback responder, so any resolver the scan keeps can
            // only be this one.
            val base = IpList(name = "base", entries = listOf(IpListEntry("127.0.0.1", answering.localPort)))
            assertTrue(IpListsRepo.addIpList(base))
            val tunnel = MasterDns().apply {
                domains = listOf("t.example.com")
                encryption_key = "k"
                packet_duplication = 2
                resolvers.lines = listOf("127.0.0.1")
            }
            val entity = runBlocking { ProfileManager.createProfile(1L, ProxyEntity().putOutbound(tunnel)) }
            // The profile's scan, which "Find resolvers" opens, scans the loopback list.
            val scan = IpScansRepo.newIpScan(IpScan.Kind.Resolver).apply {
                baseListId = base.id
                config.resolverProfileId = entity.id
            }
            assertTrue(IpScansRepo.addIpScan(scan))
            bindCore()

            val editor = Robolectric.buildActivity(MasterDnsSettingsActivity::class.java, profileSettingsIntent(entity, app, false)).setup()
            // Preference lookups wait until the settings fragment is attached to R.id.settings.
            until { editor.get().supportFragmentManager.findFragmentById(R.id.settings) != null }
            val prefs = editor.get().supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
            prefs.findPreference<Preference>(ScannerUi.KEY_FIND_RESOLVERS)!!.performClick()
            var started: Intent? = null
            // Robolectric records the intent from startActivity without starting anything, so the
            // scanner activity is built from that captured intent.
            until { shadowOf(editor.get()).nextStartedActivity?.also { started = it } != null }
            val scanner = Robolectric.buildActivity(ResolverScanActivity::class.java, started).setup()
            scanner.get().findViewById<View>(R.id.start_button)!!.performClick()
            val use = scanner.get().findViewById<View>(R.id.use_as_resolvers)!!
            // The test waits on the button's enabled state rather than on scan state, since that
            // is the signal the scanner gives that it has something to use.
            until { use.isEnabled }
            use.performClick()
            until { ShadowDialog.getLatestDialog()?.isShowing == true }
            val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
            scanner.get().finish()
            // Pausing and resuming the editor lets its resume path run after the scanner stored
            // its choice, and only then does saveAndExit write the profile.
            editor.pause().resume()
            editor.get().saveAndExit()
            until { editor.get().isFinishing }

            // The saved outbound refers to the list by id; that list must hold exactly the
            // responder's port, and the dialog text must name both the profile and the list.
            val listId = (ProfileManager.getProfile(entity.id)!!.outbound as MasterDns).resolvers.ipListId.toLong()
            assertEquals(listOf(answering.localPort), IpListsRepo.getEntries(listId).map { it.port })
            val listName = IpListsRepo.getIpListHeader(listId)!!.name
            assertEquals(app.getString(R.string.scan_resolver_editor_takes, entity.displayName(), listName), message)
        } finally {
            answering.close()
        }
    }

    @Test
    fun aScanEndedBeforeTheServiceStartsStillEntersTheForeground() {
        // The scan starts with no targets and ends at once, before any CoreService exists, so the
        // only trace left is the queued start-service intent read next.
        ScanNotification.start(CoroutineScope(Job()), emptyList()) { emptyList() }
        ScanNotification.finish()
        val started = shadowOf(app).nextStartedService
        // Building the service from that intent and delivering onStartCommand plays the late
        // start; it must still call startForeground with CoreForeground's id and then stop itself.
        val core = Robolectric.buildService(CoreService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(CoreForeground.NOTIFICATION_ID, shadowOf(core).lastForegroundNotificationId)
        assertTrue(shadowOf(core).isStoppedBySelf)
    }

    @Test
    fun eachResultValueStandsUnderItsHeader() {
        val scan = IpScansRepo.newIpScan(IpScan.Kind.Resolver).apply { name = "columns" }
        assertTrue(IpScansRepo.addIpScan(scan))
        bindCore()
        // One result row is written straight into the scan's result list, so the activity only
        // displays it; the entry's 80 and 50 must show as 80 ms latency and 50 % loss.
        IpListsRepo.upsertEntries(IpScansRepo.ensureResultList(scan.id), listOf(IpListEntry("192.0.2.1", 53, 80, 50)))
        val activity = Robolectric.buildActivity(ResolverScanActivity::class.java, ResolverScanActivity.intent(app, scan.id, false)).setup().get()
        val results = activity.findViewById<RecyclerView>(R.id.results)!!
        until { results.childCount > 0 }

        val header = activity.findViewById<ViewGroup>(R.id.columns)!!
        val row = results.getChildAt(0) as ViewGroup
        // Pairs each header label with the row cell at the same child index, so a value in the
        // wrong column lands under another label's key and fails the lookups below.
        val cells = (0 until header.childCount).associate {
            (header.getChildAt(it) as TextView).text.toString() to (row.getChildAt(it) as TextView).text.toString()
        }
        assertEquals(activity.getString(R.string.scan_value_percent, "50"), cells[activity.getString(R.string.scan_column_loss)])
        assertEquals(activity.getString(R.string.scan_value_ms, "80"), cells[activity.getString(R.string.scan_column_latency)])
    }
}
