/*
 * Drives the route rule editor under Robolectric. A rule goes in through the activity's result
 * contract, and preference values are written straight into the profile cache store, as the edit
 * form would store them, before save() is called. One case checks that an invalid CIDR is refused
 * twice: first by the row's change listener, then at save time, where a dialog shows
 * RouteRule.checkValue's message and the activity stays open. The other checks that the edited
 * rule comes back through Contract.parseResult with its index and untouched fields kept.
 */
package io.nekohasekai.sagernet.ui.route

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.widget.StringLinesPreference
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
class RouteRuleActivityTest {

    /**
     * Idles the main looper and then polls done, up to 300 times at 20 ms apart, so about six
     * seconds before failing; callbacks that background work posts to the main thread run only
     * when the looper is idled.
     */
    private fun until(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun open(index: Int, rule: RouteRule): RouteRuleActivity {
        val intent = RouteRuleActivity.Contract()
            .createIntent(RuntimeEnvironment.getApplication(), RouteRuleActivity.Edit(index, rule))
        val activity = Robolectric.buildActivity(RouteRuleActivity::class.java, intent).setup().get()
        // The settings fragment is not there straight after setup, so preference lookups wait
        // until it is attached.
        until { activity.fragment != null }
        return activity
    }

    @Test
    fun invalidValueIsRefused() {
        val activity = open(0, RouteRule().apply { domain.add("example.com") })
        val row = activity.fragment!!.findPreference<StringLinesPreference>("ip_cidr")!!
        assertFalse(row.callChangeListener("10.0.0.0/99"))
        // Storing the bad value behind the listener's back means save() still meets it, so the
        // save-time check is tested on its own.
        DataStore.profileCacheStore.putString("ip_cidr", "10.0.0.0/99")
        activity.save()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(activity.isFinishing)
        val message = RouteRule.checkValue("ip_cidr", "10.0.0.0/99")!!.message
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(text.contains(message))
    }

    @Test
    fun editedRuleComesBack() {
        // Index 2, the domain and outbound_id -3 are never edited here, so each must come back
        // exactly as passed in.
        val activity = open(2, RouteRule().apply { domain.add("example.com"); outbound_id = -3L })
        DataStore.profileCacheStore.putString("name", "ads")
        // A newline-separated string comes back as one list entry per line, as the domain_suffix
        // assertion checks.
        DataStore.profileCacheStore.putString("domain_suffix", "ads.example\ntrack.example")
        activity.save()
        until { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val edit = RouteRuleActivity.Contract().parseResult(result.resultCode, result.resultIntent)!!
        assertEquals(2, edit.index)
        assertEquals("ads", edit.rule.name)
        assertEquals(listOf("example.com"), edit.rule.domain)
        assertEquals(listOf("ads.example", "track.example"), edit.rule.domain_suffix)
        assertEquals(-3L, edit.rule.outbound_id)
    }
}
