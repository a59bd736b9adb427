/*
 * Drives the rule list and menu of RouteProfileActivity. open builds the activity and polls until
 * its model holds a profile. clickRow lays the RecyclerView out at a fixed size so the wanted
 * row's view holder exists, then clicks it. One test adds two rules by clicking the last row and
 * feeding RouteRuleActivity results back, saves, and reopens by the returned id to find both
 * domains in order. The other edits the name of a saved route and checks that the tester receives
 * both the stored id and the unsaved draft JSON.
 */
package io.nekohasekai.sagernet.ui.route

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RouteProfileActivityTest {

    /**
     * Polls up to 200 times with 10 ms sleeps; the activity is returned even if no profile loaded,
     * leaving the failure to the caller's assertions.
     */
    private fun open(intent: Intent): RouteProfileActivity {
        val activity = Robolectric.buildActivity(RouteProfileActivity::class.java, intent).setup().get()
        repeat(200) {
            if (activity.model.profile != null) return activity
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return activity
    }

    /** Clicks the row at [position] of the editor's list (header, DNS, title, rules, "add rule"). */
    private fun clickRow(activity: RouteProfileActivity, position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.rule_list)!!
        list.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        // An explicit measure and a 1080 by 1920 layout make the RecyclerView bind holders for
        // on-screen positions, so findViewHolderForAdapterPosition can return one.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun newRouteWithTwoRulesIsSavedAndReopened() {
        SagerDatabase.routeDao.reset()
        val activity = open(Intent(app, RouteProfileActivity::class.java))
        for (domain in listOf("a.example", "b.example")) {
            val list = activity.findViewById<RecyclerView>(R.id.rule_list)!!
            // The last row is "add rule", following the row order given for clickRow.
            clickRow(activity, list.adapter!!.itemCount - 1)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RouteRuleActivity::class.java.name, started.intent.component!!.className)
            val rule = RouteRule().apply { this.domain.add(domain); outbound_id = -3L }
            // The rule comes back as compact JSON with EXTRA_INDEX -1; after two rounds the saved
            // route must hold both rules in the order they were added.
            shadowOf(activity).receiveResult(
                started.intent, Activity.RESULT_OK,
                Intent().putExtra(RouteRuleActivity.EXTRA_INDEX, -1).putExtra(RouteRuleActivity.EXTRA_RULE, rule.toJson().toCompact()),
            )
        }
        activity.findViewById<TextView>(R.id.name)!!.text = "two rules"
        shadowOf(activity).clickMenuItem(R.id.action_save)
        // Idles while the activity is still open; once it is finishing, the remaining rounds do
        // nothing.
        repeat(200) { if (!activity.isFinishing) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        // The new route's id comes back in the result intent under "savedId".
        val id = shadowOf(activity).resultIntent.getLongExtra("savedId", 0L)

        val reopened = open(Intent(app, RouteProfileActivity::class.java).putExtra(RouteProfileActivity.EXTRA_ID, id))
        assertEquals("two rules", reopened.model.profile!!.name)
        assertEquals(listOf("a.example", "b.example"), reopened.model.profile!!.rules.flatMap { it.domain })
        // The adapter holds exactly two items here, one per added rule.
        assertEquals(2, reopened.rulesAdapter.itemCount)
    }

    @Test
    fun testerGetsTheUnsavedDraft() {
        SagerDatabase.routeDao.reset()
        val id = RouteManager.save(RouteProfile().apply { name = "saved" })
        val activity = open(Intent(app, RouteProfileActivity::class.java).putExtra(RouteProfileActivity.EXTRA_ID, id))
        activity.findViewById<TextView>(R.id.name)!!.text = "draft"
        shadowOf(activity).clickMenuItem(R.id.action_test_route)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RouteTesterActivity::class.java.name, started.component!!.className)
        // The tester receives the stored id together with the draft, whose name is the unsaved
        // edit.
        assertEquals(id, started.getLongExtra(RouteTesterActivity.EXTRA_ROUTE_ID, 0L))
        assertEquals("draft", RouteJson.profileFromJson(started.getStringExtra(RouteTesterActivity.EXTRA_ROUTE_DRAFT)!!).name)
    }
}
