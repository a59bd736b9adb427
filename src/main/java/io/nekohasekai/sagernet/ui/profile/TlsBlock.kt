/*
 * Wires the TLS section of a profile preference screen. bind registers every TLS setting under a
 * caller-chosen prefix with the binding manager. setup styles the inputs, derives row visibility
 * from the enable switch and the fragment menu, and annotates rows with preset values from a
 * BuildContext. The two local variables in setup are state shared by the switch and menu
 * callbacks, so each change updates them before the shared applyVisibility recomputes the screen.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.outbound.BuildContext
import moe.landaro.nb4a.proxy.PreferenceBindingManager

/**
 * The "TLS" settings block.
 */
object TlsBlock {

    /**
     * Every key is the prefix plus a fixed suffix, so the same block can serve other prefixes; tri
     * entries pass a second key alongside the value key.
     */
    fun bind(binder: PreferenceBindingManager, key: String = "tls") {
        binder.bool("$key.enabled")
        binder.bool("$key.disable_sni")
        binder.text("$key.server_name")
        binder.bool("$key.insecure")
        binder.text("$key.alpn")
        binder.text("$key.min_version")
        binder.text("$key.max_version")
        binder.text("$key.cipher_suites")
        binder.text("$key.certificate")
        binder.text("$key.certificate_path")
        binder.text("$key.certificate_sha256")
        binder.text("$key.certificate_public_key_sha256")
        binder.tri("$key.fragment", "$key.fragment_unspecified")
        binder.text("$key.fragment_fallback_delay")
        binder.bool("$key.record_fragment")
        binder.tri("$key.spoof_enabled", "$key.spoof_unspecified")
        binder.text("$key.spoof")
        binder.text("$key.spoof_method")
        binder.tri("$key.tls_tricks", "$key.tls_tricks_unspecified")
        binder.bool("$key.utls.enabled")
        binder.text("$key.utls.fingerPrint")
        binder.bool("$key.reality.enabled")
        binder.text("$key.reality.public_key")
        binder.text("$key.reality.short_id")
        binder.bool("$key.ech.enabled")
        binder.text("$key.ech.config")
        binder.text("$key.ech.config_path")
        binder.text("$key.ech.serverName")
        binder.text("$key.ech.resolver")
    }

    fun setup(
        f: PreferenceFragmentCompat,
        isGlobal: Boolean,
        key: String = "tls",
        ctx: BuildContext = SettingsMapper.buildContext(),
    ) {
        val enabledKey = "$key.enabled"
        val fallbackKey = "$key.fragment_fallback_delay"
        val tlsCat = f.findPreference<PreferenceCategory>("tlsCategory")
        val camCat = f.findPreference<PreferenceCategory>("tlsCamouflageCategory")
        val echCat = f.findPreference<PreferenceCategory>("tlsEchCategory")

        // A missing switch counts as enabled, because null != false is true, so only an explicitly
        // unchecked switch turns the block off, and global screens are always on.
        var enabled = isGlobal || f.findPreference<TwoStatePreference>(enabledKey)?.isChecked != false
        var mode: String? = f.findPreference<ListPreference>("$key.fragment")?.value

        f.multilineInput(
            "$key.alpn",
            "$key.certificate",
            "$key.certificate_sha256",
            "$key.certificate_public_key_sha256",
            "$key.ech.config",
            "$key.cipher_suites",
        )
        f.echInputs("$key.ech")
        f.cipherSuitesInput("$key.cipher_suites", "\n")
        f.certificatePinsInput(
            "$key.certificate_sha256",
            "$key.certificate_public_key_sha256",
        )

        // Recomputes all TLS visibility from the two captured variables; the enable switch itself
        // is excluded so it stays reachable to turn the block back on.
        fun applyVisibility() {
            if (tlsCat != null) {
                setChildrenVisible(tlsCat, enabled, except = setOf(enabledKey))
            }
            camCat?.isVisible = enabled
            echCat?.isVisible = enabled
            // The fallback delay row shows only while TLS is enabled and the fragment menu value
            // is not "2": enabled with mode "1" shows it, while mode "2" hides it.
            f.setVisible(enabled && mode != "2", fallbackKey)
        }

        if (isGlobal) {
            f.findPreference<Preference>(enabledKey)?.isVisible = false
            // Writes true into the profile cache so the hidden switch still reads as enabled.
            DataStore.profileCacheStore.putBoolean(enabledKey, true)
        } else {
            f.onSwitch(enabledKey) {
                enabled = it
                applyVisibility()
            }
        }
        f.onMenu("$key.fragment") {
            mode = it
            applyVisibility()
        }
        // Runs once after the listeners are registered so the initial screen matches the stored
        // values before any user change.
        applyVisibility()

        f.onSwitch("$key.reality.enabled") { f.setVisible(it, "$key.reality.public_key", "$key.reality.short_id") }
        f.onSwitch("$key.ech.enabled") { f.setVisible(it, "$key.ech.config", "$key.ech.config_path", "$key.ech.queryTarget") }

        f.presetTriSummary("$key.fragment", ctx.fragmentDefaultOn)
        f.presetTriSummary("$key.tls_tricks", ctx.tlsTricksDefaultOn)
        // With a custom fragment implementation the fallback delay is unused, so the row is
        // disabled and given a fixed explanatory summary.
        if (ctx.fragmentImplementation == "custom") {
            f.findPreference<Preference>(fallbackKey)?.isEnabled = false
            f.fixedSummary(fallbackKey, R.string.preset_fallback_delay_unused)
        }
        if (ctx.skipCert) {
            f.findPreference<Preference>("$key.insecure")?.summary =
                f.getString(R.string.preset_insecure_forced)
        }
        f.utlsMenu("$key.utls", ctx.utlsFingerprint)
    }

    private fun PreferenceFragmentCompat.utlsMenu(utlsKey: String, preset: String) {
        val list = findPreference<ListPreference>("$utlsKey.fingerPrint") ?: return
        presetMenuSummary(list.key, preset)
        // Selecting a fingerprint implies enabling uTLS.
        fun sync(fingerprint: String) {
            DataStore.profileCacheStore.putBoolean("$utlsKey.enabled", fingerprint.isNotEmpty())
        }
        // Syncs the uTLS flag with the stored fingerprint at setup; an empty or missing value
        // stores false.
        sync(list.value.orEmpty())
        list.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, value ->
            sync(value as String)
            // Returning true lets the preference persist the new value after the flag has been
            // updated.
            true
        }
    }
}
