/*
 * Drives the settings screens inside MainActivity with CoreService bound in-process. It checks
 * that edits land in DataStore and SettingsRegistry and that validators refuse bad values. It also
 * checks that the DNS cache switches enable and disable each other and that a drawer page replaces
 * a settings sub-screen. Two more cases run actions backed by the service: generating a WARP
 * identity and writing a diagnostics archive. Typed values go through the type helper, which asks
 * the change listeners before storing, as the edit dialog does, so a refused value never reaches
 * storage.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.ComponentName
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.CoreService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.GroupFragment
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.SettingsFragment
import io.nekohasekai.sagernet.ui.SettingsPreferenceFragment
import io.nekohasekai.sagernet.ui.warp.WarpClient
import java.util.Base64
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    /** Opens the drawer's Settings page, or the sub-screen [className], and returns its preferences. */
    /** The system's part: binds to the core service reach it. */
    private fun bindCore() {
        val core = Robolectric.buildService(CoreService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            CoreService.intent(app), ComponentName(app, CoreService::class.java), core.onBind(CoreService.intent(app)),
        )
    }

    /**
     * Waits while busy holds, for about ten seconds at most, and returns without failing; the
     * assertions that follow catch a timeout.
     */
    private fun awaitWhile(busy: () -> Boolean) = repeat(500) {
        if (!busy()) return
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }

    /**
     * Binds the core first so the activity's connection reaches it. With no class name it takes
     * the drawer's Settings item; otherwise it opens the sub-screen directly. Either way, the
     * preferences are the child of the SettingsFragment in the fragment holder.
     */
    private fun open(className: String? = null): PreferenceFragmentCompat {
        bindCore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (className == null) {
            activity.binding.navView.menu.performIdentifierAction(R.id.nav_settings, 0)
        } else {
            activity.openSettingsScreen(className, "")
        }
        ShadowLooper.idleMainLooper()
        val host = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as SettingsFragment
        return host.childFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    /** What the edit dialog does with a value the user typed: store it if the listeners accept it. */
    private fun PreferenceFragmentCompat.type(key: String, value: String): Boolean {
        val pref = findPreference<EditTextPreference>(key)!!
        // callChangeListener only asks the listeners; setting text afterwards is what persists the
        // value, so a false return leaves storage untouched.
        return pref.callChangeListener(value).also { if (it) pref.text = value }
    }

    @Test
    fun changedSettingIsReadBackThroughDataStore() {
        val settings = open() as SettingsPreferenceFragment
        assertTrue(settings.type("connectionTestConcurrent", "12"))
        // The preference holds text, but DataStore reads it back as an Int: typing 12 reads as 12.
        assertEquals(12, DataStore.testConcurrent)
        settings.findPreference<SwitchPreference>("skipDeleteConfirmation")!!.performClick()
        assertTrue(DataStore.skipDeleteConfirmation)
    }

    @Test
    fun invalidValuesAreRefusedByTheirChecks() {
        val settings = open()
        // With both on, the Clash API may not take the port the DNS inbound listens on.
        settings.findPreference<SwitchPreference>("enableDnsInbound")!!.performClick()
        settings.findPreference<SwitchPreference>("enableClashApi")!!.performClick()
        assertFalse(settings.type("clashApiPort", "6450"))
        // 6450 is refused and 2090 accepted, and only 2090 shows up in the registry below.
        assertTrue(settings.type("clashApiPort", "2090"))
        // A zero timeout and a non-HTTP URL are both refused, so the stored timeout stays at 3000
        // ms, as checked below.
        assertFalse(settings.type("connectionTestTimeout", "0"))
        assertFalse(settings.type("connectionTestURL", "ftp://example.org"))
        assertEquals(2090, SettingsRegistry.listenerPort(SettingsRegistry.Listener.CLASH_API))
        assertEquals(3000, DataStore.urlTestTimeoutMs)
    }

    @Test
    fun dnsCacheSwitchesLockOptimisticMode() {
        val dns = open(DnsAdvancedSettingsFragment::class.java.name)
        val optimistic = dns.findPreference<SwitchPreference>(SettingsRegistry.DNS_OPTIMISTIC.key)!!
        val timeout = dns.findPreference<EditTextPreference>(SettingsRegistry.DNS_OPTIMISTIC_TIMEOUT.key)!!
        val disableCache = dns.findPreference<SwitchPreference>(SettingsRegistry.DNS_DISABLE_CACHE.key)!!
        val persist = dns.findPreference<SwitchPreference>(SettingsRegistry.DNS_PERSIST_CACHE.key)!!

        // Turning optimistic mode on enables its timeout and locks the disable-cache switch.
        optimistic.performClick()
        assertTrue(timeout.isEnabled)
        assertFalse(disableCache.isEnabled)

        // Optimistic mode is switched off first, since a disabled preference ignores performClick,
        // and disable-cache stays disabled while optimistic mode is on.
        optimistic.performClick()
        // Disabling the cache then unchecks and locks optimistic mode, and also locks its timeout
        // and cache persistence.
        disableCache.performClick()
        assertTrue(SettingsRegistry.DNS_DISABLE_CACHE.read())
        assertFalse(optimistic.isChecked)
        assertFalse(optimistic.isEnabled)
        assertFalse(timeout.isEnabled)
        assertFalse(persist.isEnabled)
    }

    /** A drawer page picked over a sub-screen takes its place: back then leaves, bringing no settings page back. */
    @Test
    fun drawerPageAfterASubScreenLeavesNoWayBackToIt() {
        val activity = open(DnsAdvancedSettingsFragment::class.java.name).requireActivity() as MainActivity
        // The group page replaces the settings host instead of stacking on it, so one back press
        // finishes the activity while the holder still shows GroupFragment.
        activity.binding.navView.menu.performIdentifierAction(R.id.nav_group, 0)
        ShadowLooper.idleMainLooper()
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) is GroupFragment)
    }

    @Test
    fun warpIdentityIsGeneratedThroughTheCoreService() {
        val warp = open(WarpSettingsFragment::class.java.name)
        warp.findPreference<Preference>("warpGenerate")!!.performClick()
        // Generation goes through the core service and does not finish within the click, so the
        // looper is idled until the client reports an identity.
        awaitWhile { !WarpClient.isGenerated() }
        assertTrue(WarpClient.isGenerated())
        // The stored private key must decode from standard Base64 to 32 bytes, and the endpoint
        // preference must show what DataStore holds.
        assertEquals(32, Base64.getDecoder().decode(DataStore.warpPrivateKey).size)
        assertEquals(DataStore.warpEndpoint, warp.findPreference<EditTextPreference>("warpEndpoint")!!.text)
    }

    @Test
    fun diagnosticsCaptureWritesItsArchive() {
        bindCore()
        // Capture is started and stopped at once; the archive is written after stop(), so the test
        // waits for capturing to clear before reading lastFile.
        DiagnosticsCapture.start(DiagnosticsCapture.Options(contention = true))
        DiagnosticsCapture.stop()
        awaitWhile { DiagnosticsCapture.capturing }
        val archive = DiagnosticsCapture.lastFile!!
        val names = ZipFile(archive).use { zip -> zip.entries().toList().map { it.name } }
        // The entry list is passed as the assertion message, so a failure shows what the archive
        // held.
        assertTrue(names.toString(), "client.json" in names && "threads.txt" in names)
    }
}
