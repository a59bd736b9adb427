package io.nekohasekai.sagernet.ui.scan

import android.content.ComponentName
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import io.nekohasekai.sagernet.scan.IpScansRepo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResolverScanActivityTest {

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
    fun eachResultValueStandsUnderItsHeader() {
        val scan = IpScansRepo.newIpScan(IpScan.Kind.Resolver).apply { name = "columns" }
        assertTrue(IpScansRepo.addIpScan(scan))
        bindCore()
        IpListsRepo.upsertEntries(IpScansRepo.ensureResultList(scan.id), listOf(IpListEntry("192.0.2.1", 53, 80, 50)))
        val activity = Robolectric.buildActivity(ResolverScanActivity::class.java, ResolverScanActivity.intent(app, scan.id, false)).setup().get()
        val results = activity.findViewById<RecyclerView>(R.id.results)!!
        until { results.childCount > 0 }

        val header = activity.findViewById<ViewGroup>(R.id.columns)!!
        val row = results.getChildAt(0) as ViewGroup
        val cells = (0 until header.childCount).associate {
            (header.getChildAt(it) as TextView).text.toString() to (row.getChildAt(it) as TextView).text.toString()
        }
        assertEquals(activity.getString(R.string.scan_value_percent, "50"), cells[activity.getString(R.string.scan_column_loss)])
        assertEquals(activity.getString(R.string.scan_value_ms, "80"), cells[activity.getString(R.string.scan_column_latency)])
    }
}
