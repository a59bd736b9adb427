/*
 * Exercises the profile list under MainActivity's ConfigurationFragment. It covers clipboard
 * import of ss links, row binding, delete with undo, re-import of an exported link, the per-row IP
 * test, the toolbar's group URL, IP and speed tests shown in the test panel, and layout against
 * the Connect button. Each test builds a fresh activity and polls with until, which drains the
 * main looper and sleeps between checks, because imports and tests complete off the main thread.
 * Tests that need network answers start a loopback HttpServer. Tests that run IP, URL or speed
 * tests register a CoreBinder for CoreService's intent so the activity's bind connects.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreBinder
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.profiles.ProfileListFragment
import io.nekohasekai.sagernet.ui.profiles.ProfileRowHolder
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileListTest {

    /**
     * Two links with identical credentials and host, differing in port and in the fragment, which
     * becomes the row's display name.
     */
    private val links = "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:8388#first\n" +
        "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:8389#second"

    /**
     * Set only by urlTestThree, so close can stop it after the test; the IP test stops its own
     * server in a finally block.
     */
    private var server: HttpServer? = null

    /**
     * The elvis keeps the result Unit when no server was started, matching the void method JUnit
     * expects.
     */
    @After
    fun close() = server?.stop(0) ?: Unit

    /**
     * Up to 250 rounds of draining the main looper, checking, then sleeping 20 ms of real time. It
     * throws IllegalStateException on timeout, so a stuck wait fails at the call site.
     */
    private fun until(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** Starts the app, imports the links (by default the two above) from the clipboard and waits for their rows. */
    private fun importTwo(text: String = links): Pair<MainActivity, ProfileListFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        // The import is triggered only once the current page's adapter reports it has loaded.
        until { fragment.currentPage()?.adapter?.loaded == true }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
        fragment.toolbar!!.menu.performIdentifierAction(R.id.action_import_clipboard, 0)
        // The row count is compared with the number of lines in text, so each line must hold one
        // link; twelve links joined by newlines give 12.
        until { fragment.currentPage()?.adapter?.displayedIds?.size == text.lines().size }
        return activity to fragment.currentPage()!!
    }

    @Test
    fun importedLinksShowAsRows() {
        val (_, page) = importTwo()
        // Measuring and laying out the RecyclerView at a fixed 720 by 1280 makes it create and
        // bind child rows in this headless run.
        page.list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        page.list.layout(0, 0, 720, 1280)
        // Binding can lag behind layout, so names are read only once every visible holder has a
        // profile.
        until { (0 until page.list.childCount).all { (page.list.getChildViewHolder(page.list.getChildAt(it)) as ProfileRowHolder).boundProfile != null } }
        val names = (0 until page.list.childCount).map {
            (page.list.getChildViewHolder(page.list.getChildAt(it)) as ProfileRowHolder).boundProfile!!.displayName()
        }
        // Rows appear in import order, each named by its link's fragment.
        assertEquals(listOf("first", "second"), names)
    }

    @Test
    fun deletedRowComesBackOnUndo() {
        val (activity, page) = importTwo()
        val adapter = page.adapter!!
        // Removes the first displayed profile with an undo snackbar; the undo action must then
        // restore it in both the list and the database.
        adapter.removeWithUndo(SagerDatabase.proxyDao.getById(adapter.displayedIds[0])!!)
        until { page.adapter!!.displayedIds.size == 1 }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        until { page.adapter!!.displayedIds.size == 2 }
        // After undo, the database again holds both profiles.
        assertEquals(2, SagerDatabase.proxyDao.getAll().size)
    }

    /** Share → Copy to clipboard → Universal link, then Import from clipboard: the same profile again. */
    @Test
    fun universalLinkImportsBack() {
        val (activity, page) = importTwo()
        val shared = SagerDatabase.proxyDao.getById(page.adapter!!.displayedIds[0])!!
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the two ss links on the clipboard with the first profile's exported JSON link.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, shared.exportJsonLink()))
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment)
            .toolbar!!.menu.performIdentifierAction(R.id.action_import_clipboard, 0)
        until { page.adapter!!.displayedIds.size == 3 }
        // The re-import adds a third row, and its outbound JSON equals the source's, so exactly
        // two entities share it.
        assertEquals(2, SagerDatabase.proxyDao.getAll().count { it.outboundJson == shared.outboundJson })
    }

    /** Test IP from a row's menu: a loopback provider's IP and country show on the row; an unreachable one its error. */
    @Test
    fun ipTestFromRowMenuShowsExitIpOrProviderError() {
        // Bound to loopback on an ephemeral port; a backlog of 0 leaves the queue length to the
        // system default.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { x ->
                // Answered in the field names of one of the named providers.
                val body = """{"status":"success","country":"Germany","countryCode":"DE","query":"192.0.2.7"}""".toByteArray()
                // The length is sent up front, so the body is written in one piece and the stream
                // is closed by use.
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            start()
        }
        // Makes the activity's bind to CoreService connect to a fresh CoreBinder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), CoreBinder(),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = (activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment).let {
            until { it.currentPage()?.adapter?.loaded == true }
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The single profile points at the HTTP server's own port.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:${http.address.port}#exit"))
            it.toolbar!!.menu.performIdentifierAction(R.id.action_import_clipboard, 0)
            until { it.currentPage()?.adapter?.displayedIds?.size == 1 }
            it.currentPage()!!
        }
        // Re-measures and lays out the list on every call, so the returned first row reflects its
        // latest binding.
        fun row(): View {
            page.list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            page.list.layout(0, 0, 720, 1280)
            return page.list.getChildAt(0)
        }
        // Selects the provider, opens the row's overflow menu and clicks its Test IP item. It then
        // waits until the expected text shows in the given view and the shared test session is no
        // longer running.
        fun testIp(provider: String, shown: Int, expected: String) {
            DataStore.exitLookupProvider = provider
            row().findViewById<View>(R.id.more)!!.performClick()
            // The row menu's popup: the last window opened.
            val windows = WindowManagerGlobal.getInstance()
            // Depth-first search for the first ListView under a view, returning null when there is
            // none.
            fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
            val menu = list(windows.getRootView(windows.viewRootNames.last()))!!
            // The item is found by its menu item id rather than by position in the popup's
            // adapter.
            menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.action_test_ip }, 0)
            until { row().findViewById<TextView>(shown)!!.text.contains(expected) && !TestSessionClient.state.value.running }
        }
        try {
            testIp("http://127.0.0.1:${http.address.port}/", R.id.profile_exit_ip, "192.0.2.7")
            // The country code from the response also shows as a flag in the exit IP view.
            assertTrue(row().findViewById<TextView>(R.id.profile_exit_ip)!!.text.contains(ProxyEntity.countryFlag("DE")))
            // The port comes from a socket that is closed at once, so the provider URL points at a
            // port with no listener; the row then shows the refusal in its error view.
            testIp("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/", R.id.profile_error, "Connection refused")
        } finally {
            // Stopped in finally, so a failed wait does not leave the server bound.
            http.stop(0)
        }
    }

    /**
     * Imports three rows (the first at a closed port, two at a loopback server) and runs the toolbar's URL test of the group.
     * The server is also the IP test's provider and the speed test's URL.
     */
    private fun urlTestThree(): Pair<MainActivity, ProfileListFragment> {
        // Stored in the field so close stops it even when the test fails; the local val shadows it
        // for non-null use.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val server = server!!
        server.createContext("/") { x ->
            x.requestBody.readBytes()
            val body = """{"ip":"203.0.113.7","country_code":"NL"}""".toByteArray()
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        // One URL serves as latency target, exit IP provider and speed test URL, so every request
        // of the three tests lands on this server.
        DataStore.testUrl = "http://127.0.0.1:${server.address.port}/"
        DataStore.exitLookupProvider = DataStore.testUrl
        DataStore.speedTestUrl = DataStore.testUrl
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), CoreBinder(),
        )
        // Closed right after binding, leaving a port with no listener for the first row.
        val closed = ServerSocket(0).use { it.localPort }
        // Rows are named n followed by their port, so the two working rows share one name.
        val (activity, page) = importTwo(listOf(closed, server.address.port, server.address.port)
            .joinToString("\n") { "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:$it#n$it" })
        (page.parentFragment as ConfigurationFragment).toolbar!!.menu.performIdentifierAction(R.id.action_test_url, 0)
        // The session must end with three rows, and the panel's sort action must be enabled,
        // before the caller uses the panel.
        until { TestSessionClient.state.value.let { !it.running && it.rows.size == 3 } }
        until { activity.findViewById<View>(R.id.test_panel_action_sort)!!.isEnabled }
        return activity to page
    }

    /** The pixels of [view] drawn in [color], or any drawn pixels when it is null. */
    private fun pixels(view: View, color: Int? = null): Int {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val all = IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
        // A transparent pixel is 0 in ARGB_8888, so with no color given, anything drawn counts.
        return all.count { if (color == null) it != 0 else it == color }
    }

    /**
     * The toolbar's URL, IP and speed tests of a group of three, shown in the panel: the header, the progress bar, the
     * latency histogram, the exit countries and IPs, the speed ranking and chart; expand folds the body, and the panel
     * stays above the Connect button.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun groupUrlTestFromTheMenuTestsEveryRow() {
        // The native graphics mode lets view.draw render real pixels, which the color counts below
        // depend on.
        val (activity, page) = urlTestThree()
        fun <T : View> view(id: Int) = activity.findViewById<T>(id)!!
        fun text(id: Int) = view<TextView>(id).text.toString()
        // The panel has rendered the end of the test named [title].
        fun finished(title: Int) = until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            text(R.id.test_panel_title) == activity.getString(title) && text(R.id.test_panel_status) == activity.getString(R.string.test_panel_finished, 3)
        }
        finished(R.string.test_url)
        // Every row, including the one at the closed port, has had a latency written.
        assertTrue(SagerDatabase.proxyDao.getAll().all { it.latency != 0 })
        assertTrue(view<View>(R.id.test_panel).isShown)
        // Two rows reach the server and one hits the closed port.
        assertEquals("2", text(R.id.test_panel_ok_count))
        assertEquals("1", text(R.id.test_panel_failed_count))
        // The live field shows elapsed time as minutes and two-digit seconds.
        assertTrue(text(R.id.test_panel_live).matches(Regex("\\d+:\\d\\d")))
        val ok = pixels(view(R.id.test_panel_progress), activity.getColor(R.color.chart_ok))
        // With two ok rows and one failed row, the progress bar's ok-colored area is twice the
        // failed area, within 0.1.
        assertEquals(2.0, ok.toDouble() / pixels(view(R.id.test_panel_progress), activity.getColor(R.color.chart_failed)), 0.1)
        val latencies = SagerDatabase.proxyDao.getAll().map { it.latency }.filter { it > 0 }
        // The legend spans the smallest and largest positive latency, joined by an en dash.
        assertEquals("${latencies.min()} – ${latencies.max()} ms", text(R.id.test_panel_histogram_legend))
        assertTrue(pixels(view(R.id.test_panel_histogram), activity.getColor(R.color.chart_ok)) > 0)
        // After only a URL test, the country and IP sections stay hidden.
        assertTrue(!view<View>(R.id.test_panel_country_section).isShown && !view<View>(R.id.test_panel_ips).isShown)

        fun top(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }[1]
        // In screen coordinates, the panel's bottom edge must not pass the Connect button's top.
        fun clearOfFab() = top(view(R.id.test_panel)) + view<View>(R.id.test_panel).height <= top(activity.binding.fab)
        assertTrue(clearOfFab())
        // The first click folds the body and the second unfolds it; the panel must stay clear of
        // the button in both states.
        for (expanded in listOf(false, true)) {
            view<View>(R.id.test_panel_expand).performClick()
            until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); view<View>(R.id.test_panel_body).isShown == expanded }
            assertTrue(clearOfFab())
        }

        val toolbar = (page.parentFragment as ConfigurationFragment).toolbar!!
        toolbar.menu.performIdentifierAction(R.id.action_test_ip, 0)
        finished(R.string.test_ip)
        // Both working rows answer NL, so the panel groups them into one country entry with a
        // count of 2; the closed-port row adds none.
        assertEquals(listOf("NL (2)"), view<ViewGroup>(R.id.test_panel_countries).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } })
        assertEquals("203.0.113.7", text(R.id.test_panel_ips))
        // After the IP test, the latency section is hidden in turn.
        assertTrue(!view<View>(R.id.test_panel_latency_section).isShown)

        toolbar.menu.performIdentifierAction(R.id.action_test_speed, 0)
        // The speed test first asks for confirmation, and its positive button starts the test.
        until { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        finished(R.string.test_speed)
        val first = view<ViewGroup>(R.id.test_panel_rank_list).getChildAt(0)
        val name = first.findViewById<TextView>(R.id.rank_name)!!
        // A non-zero width shows the rank name is actually laid out, not merely set.
        assertTrue(name.text.startsWith("n") && name.width > 0)
        // Each rank entry shows both a down arrow and an up arrow value, and so does the panel's
        // summary line.
        assertTrue(first.findViewById<TextView>(R.id.rank_value)!!.text.let { "\u2193" in it && "\u2191" in it })
        assertTrue(text(R.id.test_panel_speed_values).let { "\u2193" in it && "\u2191" in it })
        assertTrue(pixels(view(R.id.test_panel_chart)) > 0)
    }

    @Test
    fun testPanelSortsConnectsAndRemoves() {
        val (activity, page) = urlTestThree()
        // The first displayed row is the closed-port one, since it was imported first.
        val bad = page.adapter!!.displayedIds[0]
        // Only the two rows that passed appear in the ranking.
        assertEquals(2, activity.findViewById<ViewGroup>(R.id.test_panel_rank_list)!!.childCount)
        activity.findViewById<View>(R.id.test_panel_action_sort)!!.performClick()
        // Sorting moves the failed row to the end and orders the others by ascending latency.
        until { page.adapter!!.displayedIds.last() == bad }
        val latencies = page.adapter!!.displayedIds.take(2).map { SagerDatabase.proxyDao.getById(it)!!.latency }
        assertEquals(latencies.sorted(), latencies)
        activity.findViewById<View>(R.id.test_panel_action_connect)!!.performClick()
        // Connect selects the fastest row, recognized here by its latency equaling the minimum.
        until { SagerDatabase.proxyDao.getById(DataStore.selectedProxy)?.latency == latencies.min() }
        // Remove asks for confirmation, then deletes the failed row from both the list and the
        // database.
        activity.findViewById<View>(R.id.test_panel_action_remove)!!.performClick()
        until { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { page.adapter!!.displayedIds.size == 2 }
        assertEquals(null, SagerDatabase.proxyDao.getById(bad))
    }

    /** With enough rows to scroll, the last row and the delete snackbar end above the Connect button. */
    @Test
    fun fabLeavesLastRowAndSnackbarClear() {
        // Twelve links on ports 1 to 12, enough rows to scroll past one 720 by 1280 screen.
        val (activity, page) = importTwo((1..12).joinToString("\n") { "ss://YWVzLTEyOC1nY206cGFzcw@127.0.0.1:$it#n$it" })
        fun top(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }[1]
        val fabTop = top(activity.binding.fab)
        // Position 11 is the last row, and once scrolled into view it must end above the button.
        page.list.scrollToPosition(11)
        until { page.list.findViewHolderForAdapterPosition(11) != null }
        page.list.findViewHolderForAdapterPosition(11)!!.itemView.let { assertTrue(top(it) + it.height <= fabTop) }
        // Deleting the first row raises the undo snackbar checked below.
        page.adapter!!.removeWithUndo(SagerDatabase.proxyDao.getById(page.adapter!!.displayedIds[0])!!)
        // The import's snackbar goes first; then the delete snackbar slides in and must end above the button.
        var undo: View? = null
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            undo = activity.findViewById(com.google.android.material.R.id.snackbar_action)
            // The action's parent is the snackbar layout, and its bottom edge is compared with the
            // button's top.
            undo?.isShown == true && (undo!!.parent as View).let { top(it) + it.height <= fabTop }
        }
        undo!!.performClick() // so no removal is left pending for a later test
    }
}
