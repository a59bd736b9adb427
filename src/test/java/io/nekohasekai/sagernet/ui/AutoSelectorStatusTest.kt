/*
 * Checks the auto selector status screen and how it is reached. The first test feeds the fixture's
 * JSON to AutoSelectorClient and reads the rows and headline of AutoSelectorStatusActivity. The
 * second stores an autoselector profile, opens MainActivity, clicks the runtime status line and
 * follows the started intent to the status screen and its toolbar. reset clears the client after
 * each test so one test's status does not reach the next.
 */
package io.nekohasekai.sagernet.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorClient
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorStatus
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorStatus.Member
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoSelectorStatusTest {

    /**
     * Members are given in an order other than the expected rows. fast and slow share priority 0
     * and follow rank, and backup at priority 1 comes last. selectorId 7 matches the id in the
     * first test's intent.
     */
    private val status = AutoSelectorStatus(
        active = true, selectorId = 7L, corePhase = "running", membersTotal = 3, membersProbed = 3,
        membersAlive = 2, prioritized = true, selectedPriority = 0, selectedName = "fast",
        tierLabels = listOf("Home"),
        members = listOf(
            Member(tag = "c", name = "backup", rank = 0, priority = 1, averageMs = 300),
            Member(tag = "b", name = "slow", rank = 1, priority = 0, averageMs = 120),
            Member(tag = "a", name = "fast", rank = 0, priority = 0, selected = true, averageMs = 40),
        ),
    )

    @After
    fun reset() = AutoSelectorClient.INSTANCE.reset()

    @Test
    fun statusJsonShowsMembersByTier() {
        AutoSelectorClient.INSTANCE.update(status.toJson())
        val activity = Robolectric.buildActivity(
            AutoSelectorStatusActivity::class.java, AutoSelectorStatusActivity.intent(app, 7L),
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        // Measuring and laying out at 720 by 1280 makes the list bind its rows, which getChildAt
        // then reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        val rows = (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            listOf(R.id.name, R.id.tier, R.id.latency).map { row.findViewById<TextView>(it)!!.text.toString() }
        }
        // Priority 0 uses the tier label Home, while priority 1, which has no label, shows as Tier
        // 2.
        assertEquals(
            listOf(listOf("fast", "Home", "40 ms"), listOf("slow", "Home", "120 ms"), listOf("backup", "Tier 2", "300 ms")),
            rows,
        )
        // The headline names the selected member, its tier counted from 1, and membersAlive of
        // membersTotal.
        assertEquals("On fast (tier 1) · 2 of 3 working", activity.findViewById<TextView>(R.id.headline)!!.text.toString())
    }

    /** The status line opens the selector's status screen, titled with its name in an app bar whose up arrow closes it. */
    @Test
    fun statusLineOpensStatusActivity() {
        val selector = SagerDatabase.proxyDao.addProxy(ProxyEntity(
            groupId = SagerDatabase.groupDao.insert(ProxyGroup()), type = "autoselector", name = "auto",
            outboundJson = """{"type":"autoselector","gids":[],"pool":[]}""",
        ))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The status is sent after MainActivity starts, with selectorId set to the new profile's
        // id so the click opens that selector.
        AutoSelectorClient.INSTANCE.update(status.copy(selectorId = selector).toJson())
        val line = main.findViewById<TextView>(R.id.runtime_status)!!
        // Waits up to 250 rounds of idling and 20 ms sleeps for the status line to become visible.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (line.isShown) break
            Thread.sleep(20)
        }
        line.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(AutoSelectorStatusActivity::class.java.name, started.component!!.className)
        // The selector id travels in the groupId extra.
        assertEquals(selector, started.getLongExtra("groupId", -1L))
        val screen = Robolectric.buildActivity(AutoSelectorStatusActivity::class.java, started).setup().get()
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)!!
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (toolbar.title == "auto") break
            Thread.sleep(20)
        }
        assertEquals("auto", toolbar.title)
        fun top(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }[1]
        // The header must begin below the toolbar's bottom edge, comparing screen y positions.
        assertTrue(toolbar.isShown && top(screen.findViewById(R.id.header)!!) >= top(toolbar) + toolbar.height)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        // The up arrow, found as the toolbar's single ImageButton, finishes the activity when
        // clicked.
        assertTrue(screen.isFinishing)
    }
}
