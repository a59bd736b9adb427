package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Looper
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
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

@RunWith(RobolectricTestRunner::class)
class GroupSettingsActivityTest {

    private fun until(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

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
            activity.saveAndExit()
            until { activity.isFinishing }
            val group = GroupRepo.all().single { it.isSubscription }
            until { ProfileManager.members(group.id).isNotEmpty() }
            assertEquals(listOf("a"), ProfileManager.members(group.id).map { it.displayName() })
        }
    }

    @Test
    fun badLinkIsRefused() {
        val activity = open("not a link")
        activity.saveAndExit()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertTrue(GroupRepo.all().none { it.isSubscription })
    }
}
