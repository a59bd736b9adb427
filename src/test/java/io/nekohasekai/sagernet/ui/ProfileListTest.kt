package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.profiles.ProfileListFragment
import io.nekohasekai.sagernet.ui.profiles.ProfileRowHolder
import org.junit.Assert.assertEquals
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
}
