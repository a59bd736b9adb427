package io.nekohasekai.sagernet.ui

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.preference.EditTextPreference
import androidx.preference.SwitchPreference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.DnsServerHistory
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ui.settings.DefaultSummaryProvider
import io.nekohasekai.sagernet.ui.settings.DiagnosticsFragment
import io.nekohasekai.sagernet.ui.settings.DnsAdvancedSettingsFragment
import io.nekohasekai.sagernet.ui.settings.DnsServerPreference
import io.nekohasekai.sagernet.ui.settings.SettingChecks
import io.nekohasekai.sagernet.ui.settings.SettingsScreenFragment
import io.nekohasekai.sagernet.ui.settings.WarpSettingsFragment
import io.nekohasekai.sagernet.ui.test.ServiceCheckSelector
import io.nekohasekai.sagernet.update.UpdateScheduler
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation

/**
 * The global settings page over [DataStore.configurationStore]: each value is checked by its
 * [SettingChecks] rule before it is stored, and a change the running service depends on reloads it.
 * The DNS, exit/WARP and diagnostics sub-screens open through [MainActivity.openSettingsScreen].
 */
class SettingsPreferenceFragment : SettingsScreenFragment(R.xml.global_preferences) {

    override fun bind() {
        reloadOn(
            "serviceMode", "skipCert", "utlsFingerprint", "rulesetMirror", "enableStats",
            SettingsRegistry.DOMAIN_STRATEGY.key, SettingsRegistry.ENABLE_TUN_ROUTING.key,
        )
        for (listener in SettingsRegistry.Listener.entries) {
            gateInt(listener.portKey, SettingChecks.listenPort(listener))
            (pref(listener.portKey) as EditTextPreference).summaryProvider =
                DefaultSummaryProvider(listener.defaultPort.toString())
            // Switching a listener on may not take a port another one uses.
            listener.switchKey?.let { key ->
                validation.bind(key) { SettingChecks.portConflict(mapOf(key to it)) }.gate()
                reloadOn(key)
            }
        }
        validation.bind("rulesetMirror") { Validation.url(it, SettingChecks.HTTP) }.gate()

        validation.bind("connectionTestURL") { Validation.url(it, SettingChecks.HTTP, Empty.Required) }.gate()
        validation.bind("connectionTestTimeout") { SettingChecks.millis(it, DEFAULT_TEST_TIMEOUT_MS, false) }.gate()
        validation.bind("connectionTestConcurrent", Validation.Rules.int(1L, MAX_TEST_CONCURRENT, Empty.Required)).gate()

        // Below the minimum the global auto-update is off; the switch shows and sets that.
        val autoUpdate = pref("subAutoUpdateEnabled") as SwitchPreference
        autoUpdate.isChecked = DataStore.subAutoUpdate >= SettingChecks.MIN_AUTO_UPDATE_MINUTES
        autoUpdate.setOnPreferenceChangeListener { _, newValue ->
            // The field stores through the same settings store as DataStore.subAutoUpdate.
            (pref("subAutoUpdate") as EditTextPreference).text =
                (if (newValue as Boolean) DEFAULT_AUTO_UPDATE_MINUTES else 0).toString()
            true
        }
        validation.bind("subAutoUpdate", SettingChecks.autoUpdateMinutes)
            .onlyIf { autoUpdate.isChecked }
            .gate()

        dnsServer("remoteDns", DnsServerHistory.REMOTE_PRESETS, true, { DataStore.remoteDnsHistory }) {
            DnsServerHistory.rememberRemote(it)
        }
        dnsServer("directDns", DnsServerHistory.DIRECT_PRESETS, false, { DataStore.directDnsHistory }) {
            DnsServerHistory.rememberDirect(it)
        }

        // The daily update check is armed or cancelled with the switch's new value.
        pref("updateCheckAuto").setOnPreferenceChangeListener { _, value ->
            UpdateScheduler.schedule(enabled = value as Boolean)
            true
        }
        ServiceCheckSelector.bind(pref("serviceChecks"))

        screen("exitThroughScreen", WarpSettingsFragment::class.java, R.string.exit_through)
        screen("dnsAdvanced", DnsAdvancedSettingsFragment::class.java, R.string.dns_advanced)
        screen("diagnostics", DiagnosticsFragment::class.java, R.string.diagnostics)
    }

    /**
     * The DNS server field [key]: its list dialog offers [presets] and the [recent] values; a saved
     * value is remembered among the recent ones and reloads the service.
     */
    private fun dnsServer(
        key: String,
        presets: List<String>,
        primaryNote: Boolean,
        recent: () -> List<String>,
        remember: (String) -> Unit,
    ) {
        val preference = pref(key) as DnsServerPreference
        preference.presets = presets
        preference.primaryNote = primaryNote
        preference.recent = recent
        preference.setOnPreferenceChangeListener { _, value ->
            remember(value as String)
            needReload()
            true
        }
    }

    /** A tap on [key] opens the sub-screen [screen] titled [title]. */
    private fun screen(key: String, screen: Class<out Fragment>, @StringRes title: Int) {
        pref(key).setOnPreferenceClickListener {
            (activity as? MainActivity)?.openSettingsScreen(screen.name, getString(title))
            true
        }
    }

    companion object {
        private const val DEFAULT_TEST_TIMEOUT_MS = 3000
        private const val MAX_TEST_CONCURRENT = 64L
        private const val DEFAULT_AUTO_UPDATE_MINUTES = 360

        /** The reload a changed setting asks for; the merged lambda class calls it by number. */
        @JvmStatic
        fun askReload(fragment: SettingsPreferenceFragment) = fragment.needReload()
    }
}
