/*
 * Drives GroupSettingsActivity and the group screens of MainActivity with Robolectric, often
 * against a MockWebServer. Tests open the editor with a link, save through saveAndExit, and then
 * wait with until while the update runs. They check the new subscription's profiles, that editor
 * fields reach the request and the stored settings, the tab and menu entry points, the failure
 * text on the groups page, the save prompt on back, and that a bad link is refused. Activities
 * built from MainActivity are taken through pause, stop and destroy at the end.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.view.isVisible
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.group.SubscriptionClient
import io.nekohasekai.sagernet.group.SubscriptionScheduler
import io.nekohasekai.sagernet.scan.EndpointSource
import io.nekohasekai.sagernet.scan.EndpointSources
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import com.google.android.material.tabs.TabLayout
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GroupSettingsActivityTest {

    /**
     * Polls up to 300 times, idling the main looper and sleeping 20 ms, about six seconds in all.
     * It fails with timed out if done never returns true.
     */
    private fun until(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /**
     * The link is passed in EXTRA_LINK. The method returns once a fragment is attached at
     * R.id.settings, so its preferences can be found.
     */
    private fun open(link: String): GroupSettingsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupSettingsActivity::class.java)
            .putExtra(GroupSettingsActivity.EXTRA_LINK, link)
        val activity = Robolectric.buildActivity(GroupSettingsActivity::class.java, intent).setup().get()
        until { activity.supportFragmentManager.findFragmentById(R.id.settings) != null }
        return activity
    }

    @Test
    fun linkCreatesSubscriptionWithItsProfiles() {
        MockWebServer().use { server ->
            server.start()
            server.enqueue(MockResponse.Builder().body("socks5://a.example.com:1080#a").build())
            val activity = open(server.url("/sub").toString())
            // Saving with a link is expected to add a subscription group and run its first update,
            // which reads the queued body.
            activity.saveAndExit()
            until { activity.isFinishing }
            val group = GroupRepo.all().single { it.isSubscription }
            until { ProfileManager.members(group.id).isNotEmpty() }
            assertEquals(listOf("a"), ProfileManager.members(group.id).map { it.displayName() })
        }
    }

    @Test
    fun editorFieldsAreSavedAndUsedByTheUpdate() {
        MockWebServer().use { server ->
            server.start()
            // The header asks for an update interval of 12, which shows up in
            // subInfo.serverInterval once the update has run.
            server.enqueue(MockResponse.Builder().addHeader("profile-update-interval", "12")
                .body("socks5://a.example.com:1080#a").build())
            val activity = open(server.url("/sub").toString())
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
            fragment.findPreference<EditTextPreference>("subUserAgent")!!.text = "agent/1"
            // Preference values are strings, so true and address are written as list values.
            fragment.findPreference<ListPreference>("subRespectServerInterval")!!.value = "true"
            fragment.findPreference<ListPreference>("groupEndpointMode")!!.value = "address"
            fragment.findPreference<EditTextPreference>("groupEndpointAddress")!!.text = "edge.example.com"
            activity.saveAndExit()
            until { activity.isFinishing }
            val id = GroupRepo.all().single { it.isSubscription }.id
            // takeRequest returns the first request the server saw, which carries the user agent
            // typed into the editor.
            assertEquals("agent/1", server.takeRequest().headers["User-Agent"])
            until { GroupRepo.get(id)!!.subInfo.serverInterval == 12 }
            // Endpoint mode and address are saved per group and read back through EndpointSources.
            assertEquals(EndpointSource(EndpointSource.Mode.Address, "edge.example.com"), EndpointSources.groupSource(id))
            // The group follows the interval the server asked for.
            assertEquals(12 * 3600L, SubscriptionScheduler.interval(GroupRepo.get(id)!!))
        }
    }

    @Test
    fun groupTabOpensItsEditorAndShowsItsUpdate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.group_tab)!!
        until { tabs.tabCount > 0 }
        // A long press on the first tab opens the editor for that group, with its id in EXTRA_ID.
        tabs.getTabAt(0)!!.view.performLongClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GroupSettingsActivity::class.java.name, started.component!!.className)
        val group = GroupRepo.all().first()
        assertEquals(group.id, started.getLongExtra(GroupSettingsActivity.EXTRA_ID, 0L))

        // The tab's subscription update shows the progress bar until it ends.
        MockWebServer().use { server ->
            server.start()
            // The one-second header delay keeps the fetch running long enough for the progress bar
            // to be seen before it hides.
            server.enqueue(MockResponse.Builder().headersDelay(1, TimeUnit.SECONDS).body("socks5://a.example.com:1080#a").build())
            // The first group is pointed at this server, and refreshGroup then runs its update.
            runBlocking { GroupRepo.update(group.copy(url = server.url("/sub").toString())) }
            val progress = fragment.requireView().findViewById<View>(R.id.group_progress)!!
            SubscriptionClient.refreshGroup(group.id, true)
            until { progress.isVisible }
            until { !progress.isVisible }
        }
        // Its listeners must not outlive the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun groupsPageNewGroupOpensTheEditor() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = GroupFragment()
        controller.get().displayFragment(fragment)
        shadowOf(Looper.getMainLooper()).idle()
        // The toolbar's new group action starts the editor with id 0.
        fragment.toolbar!!.menu.performIdentifierAction(R.id.action_new_group, 0)
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(GroupSettingsActivity::class.java.name, started.component!!.className)
        assertEquals(0L, started.getLongExtra(GroupSettingsActivity.EXTRA_ID, -1L))
        controller.pause().stop().destroy()
    }

    @Test
    fun failedUpdateShowsItsReasonOnTheGroupsPage() {
        MockWebServer().use { server ->
            server.start()
            server.enqueue(MockResponse.Builder().code(404).build())
            runBlocking { GroupRepo.add(ProxyGroup(name = "broken", url = server.url("/sub").toString())) }
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = controller.get()
            // Selecting the groups entry puts GroupFragment into the fragment holder.
            main.onNavigationItemSelected(main.binding.navView.menu.findItem(R.id.nav_group))
            shadowOf(Looper.getMainLooper()).idle()
            val list = (main.supportFragmentManager.findFragmentById(R.id.fragment_holder) as GroupFragment).binding.groupList
            // Finds the bound row whose name is broken, or null while the list has not bound it
            // yet.
            fun row() = (0 until list.childCount).map { (list.getChildViewHolder(list.getChildAt(it)) as GroupFragment.GroupHolder).binding }
                .firstOrNull { it.groupName.text == "broken" }
            until { row() != null }
            row()!!.groupUpdate.performClick()
            until { row()!!.groupStatus.isVisible }
            // The 404 reaches the row as HTTP 404 inside the update_failed string.
            assertEquals(main.getString(R.string.update_failed, "HTTP 404"), row()!!.groupStatus.text.toString())
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun backWithUnsavedChangesOffersToSave() {
        val activity = open("")
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // Changing the name leaves unsaved changes, so back shows a dialog whose positive button
        // saves and closes.
        fragment.findPreference<EditTextPreference>("groupName")!!.text = "mine"
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { activity.isFinishing }
        assertTrue(GroupRepo.all().any { it.name == "mine" })
    }

    @Test
    fun badLinkIsRefused() {
        // Text that is not a link keeps the activity open after saveAndExit and adds no
        // subscription group.
        val activity = open("not a link")
        activity.saveAndExit()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertTrue(GroupRepo.all().none { it.isSubscription })
    }
}
