package io.nekohasekai.sagernet.ui.settings

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.SettingsFragment
import io.nekohasekai.sagernet.ui.SettingsPreferenceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    /** Opens the drawer's Settings page, or the sub-screen [className], and returns its preferences. */
    private fun open(className: String? = null): PreferenceFragmentCompat {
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
        return pref.callChangeListener(value).also { if (it) pref.text = value }
    }

    @Test
    fun changedSettingIsReadBackThroughDataStore() {
        val settings = open() as SettingsPreferenceFragment
        assertTrue(settings.type("connectionTestConcurrent", "12"))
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
        assertTrue(settings.type("clashApiPort", "2090"))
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

        optimistic.performClick()
        assertTrue(timeout.isEnabled)
        assertFalse(disableCache.isEnabled)

        optimistic.performClick()
        disableCache.performClick()
        assertTrue(SettingsRegistry.DNS_DISABLE_CACHE.read())
        assertFalse(optimistic.isChecked)
        assertFalse(optimistic.isEnabled)
        assertFalse(timeout.isEnabled)
        assertFalse(persist.isEnabled)
    }
}
