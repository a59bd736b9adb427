/*
 * Drives the route screen of MainActivity against a loopback MockWebServer that serves both a
 * rule-set index and a shared route link. DataStore.rulesetMirror points at that server, so every
 * request reaches the same dispatcher: the index and the bundle's profile link alike. The test
 * first refreshes the repository, which must store the index's one rule-set tag in the catalog. It
 * then opens the profile download dialog, picks the single country bundle and confirms it. The
 * import must leave one route named "cn" whose remote rule carries the domain served by the bundle
 * link.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RouteShare
import java.time.Duration
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RouteRemoteTest {

    private val server = MockWebServer()

    @After
    fun stop() = server.close()

    /**
     * Advances the main looper by 100 ms per round, for up to 100 rounds, with a 20 ms real sleep
     * between rounds so background threads can progress. It returns quietly on timeout, so a stuck
     * step shows up as a failing assertion afterwards, not here.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun countryBundleImportsARemoteRouteAndFetchesItsRules() {
        val route = RouteProfile().apply { rules.add(RouteRule().apply { domain.add("cn.example"); outbound_id = -2L }) }
        server.dispatcher = object : Dispatcher() {
            // Any path ending in index.json gets the index JSON; every other path, such as /cn
            // from the bundle, gets the share link of `route`, so the import resolves to the
            // one-rule route built above.
            override fun dispatch(request: RecordedRequest) = MockResponse.Builder().body(
                // The index is asked for through the mirror: the loopback server, then the index link.
                if (request.url.encodedPath.endsWith("index.json")) """{"rule_sets":[{"tag":"geosite-cn","url":"x"}],
                    "bundles":[{"country":"CN","profiles":[{"name":"cn","url":"${server.url("/cn")}"}]}]}"""
                else RouteShare.toShareLink(route) { "" },
            ).build()
        }
        server.start()
        // Emptied first, so `RouteManager.all().single()` below can only see the imported route.
        SagerDatabase.routeDao.reset()
        DataStore.rulesetMirror = server.url("/").toString()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onNavigationItemSelected(activity.binding.navView.menu.findItem(R.id.nav_route))
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as RouteFragment
        val menu = fragment.toolbar!!.menu

        menu.performIdentifierAction(R.id.action_refresh_repo, 0)
        // The refresh counts as finished once the fragment has cleared its progress dialog.
        idleUntil { fragment.progressDialog == null }
        assertEquals(listOf("geosite-cn"), RouteManager.catalog().entries.map { it.tag })

        menu.performIdentifierAction(R.id.action_download_profiles, 0)
        // Waits until the bundle chooser lists exactly one entry: the CN bundle from the index.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.count == 1 }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both must hold: the imported route exists with rules fetched, and the progress dialog is
        // gone.
        idleUntil { RouteManager.all().singleOrNull()?.rules?.isNotEmpty() == true && fragment.progressDialog == null }

        val imported = RouteManager.all().single()
        assertEquals("cn", imported.name)
        // `single { it.remote }` also asserts that exactly one rule is marked remote.
        assertEquals(listOf("cn.example"), imported.rules.single { it.remote }.domain)
    }
}
