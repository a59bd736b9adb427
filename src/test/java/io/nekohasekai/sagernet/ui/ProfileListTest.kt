package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreBinder
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import io.nekohasekai.sagernet.ui.profiles.ProfileListFragment
import io.nekohasekai.sagernet.ui.profiles.ProfileRowHolder
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileListTest {

    private val links = "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:8388#first\n" +
        "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:8389#second"

    private fun until(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** Starts the app, imports the two links from the clipboard and waits for both rows. */
    private fun importTwo(): Pair<MainActivity, ProfileListFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        until { fragment.currentPage()?.adapter?.loaded == true }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, links))
        fragment.toolbar!!.menu.performIdentifierAction(R.id.action_import_clipboard, 0)
        until { fragment.currentPage()?.adapter?.displayedIds?.size == 2 }
        return activity to fragment.currentPage()!!
    }

    @Test
    fun importedLinksShowAsRows() {
        val (_, page) = importTwo()
        page.list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        page.list.layout(0, 0, 720, 1280)
        until { (0 until page.list.childCount).all { (page.list.getChildViewHolder(page.list.getChildAt(it)) as ProfileRowHolder).boundProfile != null } }
        val names = (0 until page.list.childCount).map {
            (page.list.getChildViewHolder(page.list.getChildAt(it)) as ProfileRowHolder).boundProfile!!.displayName()
        }
        assertEquals(listOf("first", "second"), names)
    }

    @Test
    fun deletedRowComesBackOnUndo() {
        val (activity, page) = importTwo()
        val adapter = page.adapter!!
        adapter.removeWithUndo(SagerDatabase.proxyDao.getById(adapter.displayedIds[0])!!)
        until { page.adapter!!.displayedIds.size == 1 }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        until { page.adapter!!.displayedIds.size == 2 }
        assertEquals(2, SagerDatabase.proxyDao.getAll().size)
    }

    /** Share → Copy to clipboard → Universal link, then Import from clipboard: the same profile again. */
    @Test
    fun universalLinkImportsBack() {
        val (activity, page) = importTwo()
        val shared = SagerDatabase.proxyDao.getById(page.adapter!!.displayedIds[0])!!
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, shared.exportJsonLink()))
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment)
            .toolbar!!.menu.performIdentifierAction(R.id.action_import_clipboard, 0)
        until { page.adapter!!.displayedIds.size == 3 }
        assertEquals(2, SagerDatabase.proxyDao.getAll().count { it.outboundJson == shared.outboundJson })
    }

    /** Test IP from a row's menu: a loopback provider's IP and country show on the row; an unreachable one its error. */
    @Test
    fun ipTestFromRowMenuShowsExitIpOrProviderError() {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { x ->
                // Answered in the field names of one of the named providers.
                val body = """{"status":"success","country":"Germany","countryCode":"DE","query":"192.0.2.7"}""".toByteArray()
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            start()
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), CoreBinder(),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = (activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment).let {
            until { it.currentPage()?.adapter?.loaded == true }
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(null, "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:${http.address.port}#exit"))
            it.toolbar!!.menu.performIdentifierAction(R.id.action_import_clipboard, 0)
            until { it.currentPage()?.adapter?.displayedIds?.size == 1 }
            it.currentPage()!!
        }
        fun row(): View {
            page.list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            page.list.layout(0, 0, 720, 1280)
            return page.list.getChildAt(0)
        }
        fun testIp(provider: String, shown: Int, expected: String) {
            DataStore.exitLookupProvider = provider
            row().findViewById<View>(R.id.more)!!.performClick()
            // The row menu's popup: the last window opened.
            val windows = WindowManagerGlobal.getInstance()
            fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
            val menu = list(windows.getRootView(windows.viewRootNames.last()))!!
            menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.action_test_ip }, 0)
            until { row().findViewById<TextView>(shown)!!.text.contains(expected) && !TestSessionClient.state.value.running }
        }
        try {
            testIp("http://127.0.0.1:${http.address.port}/", R.id.profile_exit_ip, "192.0.2.7")
            assertTrue(row().findViewById<TextView>(R.id.profile_exit_ip)!!.text.contains(ProxyEntity.countryFlag("DE")))
            testIp("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/", R.id.profile_error, "Connection refused")
        } finally {
            http.stop(0)
        }
    }
}
