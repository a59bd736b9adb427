/*
 * Checks end to end that the route tester matches a domain against a saved route profile. The test
 * clears stored routes, then creates a socks profile in a new group and selects it. It saves a
 * route with a single domain rule and binds CoreService in-process, so the activity's service
 * connection reaches it. After typing the domain and pressing test, it idles the looper until the
 * headline's last line reads the matched-rule-1 text.
 */
package io.nekohasekai.sagernet.ui.route

import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RouteTesterActivityTest {

    @Test
    fun savedRouteMatchesItsDomainRule() {
        SagerDatabase.routeDao.reset()
        // The tester opens with a selected profile, created inside a fresh group just before.
        DataStore.selectedProxy = runBlocking {
            ProfileManager.createProfile(
                GroupRepo.add(ProxyGroup(name = "g")).id,
                ProxyEntity(type = "socks", name = "s", outboundJson = "{\"type\":\"socks\",\"server\":\"127.0.0.1\",\"server_port\":1080}"),
            ).id
        }
        val id = RouteManager.save(RouteProfile().apply {
            name = "tested"
            rules.add(RouteRule().apply { domain.add("a.example"); outbound_id = -2L })
        })
        val core = Robolectric.buildService(CoreService::class.java).create().get()
        // Robolectric does not start services on bindService; registering this binder makes binds
        // for CoreService.intent reach the in-process instance built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), core.onBind(CoreService.intent(app)),
        )
        val intent = Intent(app, RouteTesterActivity::class.java).putExtra(RouteTesterActivity.EXTRA_ROUTE_ID, id)
        val activity = Robolectric.buildActivity(RouteTesterActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        activity.findViewById<TextView>(R.id.domain)!!.text = "a.example"
        activity.findViewById<android.view.View>(R.id.test)!!.performClick()
        val headline = activity.findViewById<TextView>(R.id.headline)!!
        // Rule numbers in the headline count from 1: the route's only rule, at list index 0, is
        // reported as rule 1.
        val matched = activity.getString(R.string.route_tester_matched, activity.getString(R.string.route_tester_rule, 1))
        // Idles the looper between checks, 20 ms apart, so the result posted by the test run can
        // reach the headline; this loop never fails by itself, and the assertion below reports any
        // mismatch.
        repeat(300) {
            if (headline.text.endsWith(matched)) return@repeat
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // Only the last line is compared, since the headline can hold more than one line.
        assertEquals(matched, headline.text.lines().last())
    }
}
