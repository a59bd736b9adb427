/*
 * Tests the route page reached from MainActivity's drawer: its list of saved route profiles,
 * importing a shared route link from the clipboard, and editing the active route while the proxy
 * service runs. Each test resets the route table first, so list counts are exact. The second test
 * drives the profile editor and rule editor by handing activity results between Robolectric
 * activities by hand. It then confirms the reload from the snackbar and reads the new rule from
 * the config of the core instance created afterwards.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import io.nekohasekai.sagernet.route.RouteShare
import io.nekohasekai.sagernet.ui.route.RouteProfileActivity
import io.nekohasekai.sagernet.ui.route.RouteRuleActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RouteFragmentTest {

    /**
     * Up to 100 rounds, each advancing the fake clock 100 ms and sleeping 20 ms. It returns
     * silently on timeout, so the assertions that follow report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun drawerRouteListsProfilesAndImportsAClipboardLink() {
        SagerDatabase.routeDao.reset()
        // One saved profile, made current, so the list starts with exactly one row.
        val active = RouteManager.save(RouteProfile().apply { name = "home" })
        DataStore.currentRouteId = active
        val shared = RouteProfile().apply {
            name = "shared"
            // This profile is never saved; it reaches the database only through the import.
            rules.add(RouteRule().apply { domain.add("a.example"); outbound_id = -2L })
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onNavigationItemSelected(activity.binding.navView.menu.findItem(R.id.nav_route))
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.route_list)!!
        idleUntil { list.adapter?.itemCount == 1 }
        assertEquals(1, list.adapter!!.itemCount)

        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("", RouteShare.toShareLink(shared) { "" }))
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as RouteFragment
        fragment.toolbar!!.menu.performIdentifierAction(R.id.action_import_clipboard, 0)
        // The import asks for confirmation in a dialog before saving.
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter?.itemCount == 2 }

        // single throws unless exactly one profile has that name, so the import added no
        // duplicate.
        val imported = RouteManager.all().single { it.name == "shared" }
        // The rule survives the link round trip with its domain list intact.
        assertEquals(listOf("a.example"), imported.rules.single().domain)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun savingTheActiveRouteWhileConnectedReloadsTheService() {
        SagerDatabase.routeDao.reset()
        DataStore.currentRouteId = RouteManager.save(RouteProfile().apply { name = "home" })
        DataStore.serviceMode = "proxy"
        // A selected socks profile in a new group, so the Connect button can start the core.
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(ProxyEntity(
            groupId = SagerDatabase.groupDao.insert(ProxyGroup()), type = "socks", name = "n",
            outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":1080}""",
        ))
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        val service = controller.get()
        // Registers the service's binder for the Action.SERVICE intent, so the activity binds to
        // this controller's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, ProxyService::class.java).setAction(Action.SERVICE), ComponentName(app, ProxyService::class.java), service.data.binder,
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.fab.performClick()
        // The button only records a start intent, which is replayed here into the same service.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        idleUntil { service.data.state == BaseService.State.Connected }
        activity.onNavigationItemSelected(activity.binding.navView.menu.findItem(R.id.nav_route))
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.route_list)!!
        idleUntil { list.adapter?.itemCount == 1 }
        // A measure spec of 0 is UNSPECIFIED; together with the fixed layout, it makes the list
        // create its row holders.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // The edit button starts an activity for a result, which Robolectric records instead of
        // launching.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.edit)!!.performClick()

        // The editor: a rule added through the rule editor, then saved.
        val opened = shadowOf(activity).nextStartedActivityForResult
        // The editor is built by hand from the recorded intent, so it loads the same profile.
        val editor = Robolectric.buildActivity(RouteProfileActivity::class.java, opened.intent).setup().get()
        idleUntil { editor.model.profile != null }
        val rows = editor.findViewById<RecyclerView>(R.id.rule_list)!!
        // The rule list's last row is clicked, and it starts the rule editor for a result.
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 1920)
        rows.findViewHolderForAdapterPosition(rows.adapter!!.itemCount - 1)!!.itemView.performClick()
        val rule = RouteRule().apply { domain.add("new.example"); outbound_id = -2L }
        // The rule editor's result is delivered directly: index -1 with the rule as compact JSON.
        shadowOf(editor).receiveResult(
            shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(RouteRuleActivity.EXTRA_INDEX, -1).putExtra(RouteRuleActivity.EXTRA_RULE, rule.toJson().toCompact()),
        )
        shadowOf(editor).clickMenuItem(R.id.action_save)
        idleUntil { editor.isFinishing }
        // Counted before the result reaches the main activity, so a later increase shows the
        // reload created a new core.
        val cores = CoreInstance.created.size
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        idleUntil { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        // The snackbar's action confirms the reload of the running service.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()

        idleUntil { CoreInstance.created.size > cores && service.data.state == BaseService.State.Connected }
        val rules = CoreInstance.created.last().config.getJSONObject("route").getJSONArray("rules")
        // The added rule is the first entry in the new core config's route rules.
        assertEquals("new.example", rules.getJSONObject(0).getJSONArray("domain").getString(0))
        // Stops the service so no core is left running after the test.
        activity.binding.fab.performClick()
        idleUntil { service.data.state == BaseService.State.Stopped }
    }
}
