package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RouteShare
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
        val active = RouteManager.save(RouteProfile().apply { name = "home" })
        DataStore.currentRouteId = active
        val shared = RouteProfile().apply {
            name = "shared"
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
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { list.adapter?.itemCount == 2 }

        val imported = RouteManager.all().single { it.name == "shared" }
        assertEquals(listOf("a.example"), imported.rules.single().domain)
        assertEquals(2, list.adapter!!.itemCount)
    }
}
