/*
 * Edits a MasterDns profile on a preference screen. The init block registers every preference key
 * with pbm by value type, and bindValidation adds integer range rules plus the resolver list's own
 * rules. onPreferencesCreated sets input kinds and summaries, and hooks the resolver picker and
 * the scanner. The resolver list id bypasses preferences: readUnboundFromCache and
 * writeUnboundToCache move it between the entity and ResolverListRow. onResume applies any list
 * that ScannerUi hands back for the profile being edited.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.outbound.types.MasterDns
import io.nekohasekai.sagernet.ui.ValidationForm
import io.nekohasekai.sagernet.ui.iplist.ResolverListRow
import io.nekohasekai.sagernet.ui.scan.ScannerUi
import io.nekohasekai.sagernet.validation.Validation

/**
 * Settings screen for MasterDns profiles. The resolver IP list is picked through [ResolverListRow].
 */
class MasterDnsSettingsActivity : BindingSettingsActivity<MasterDns>() {

    override val preferencesResource = R.xml.masterdns_preferences

    private val resolverList = ResolverListRow("resolver_list")

    init {
        pbm.text("name")
        pbm.text("domains")
        pbm.text("mode")
        pbm.text("encryption_method")
        pbm.text("encryption_key")
        pbm.text("resolvers.lines")
        pbm.text("balancing_strategy")
        // Count fields bind as int; blank shows the default value.
        COUNTS.forEach { pbm.int(it) }
        pbm.text("upload_compression")
        pbm.text("download_compression")
        pbm.bool("base64_response")
        pbm.text("mtu_test_timeout")
        pbm.bool("mtu_auto_remove_low")
    }

    override fun bindValidation(form: ValidationForm) {
        // Zero passes these rules, but writeUnboundToCache blanks any non-positive count, so a
        // saved 0 reappears as blank with its default summary.
        form.bind("packet_duplication", Validation.Rules.int(0L, 10L))
        form.bind("setup_packet_duplication", Validation.Rules.int(0L, 12L))
        listOf(
            "mtu_min_upload", "mtu_max_upload",
            "mtu_min_download", "mtu_max_download",
            "mtu_test_retries", "mtu_test_parallelism",
        ).forEach { form.bind(it, Validation.Rules.int(0L, Int.MAX_VALUE.toLong())) }
        resolverList.bindValidation(form)
    }

    /**
     * Maps an issue reported for "domain" onto the "domains" preference; every other field returns
     * null.
     */
    override fun issueKey(field: String): String? = when (field) {
        "domain" -> "domains"
        else -> null
    }

    override fun onPreferencesCreated(compat: PreferenceFragmentCompat) {
        numberInput(compat, *COUNTS)
        passwordSummary(compat, "encryption_key")
        multilineInput(
            compat, "domains", "resolvers.lines",
        )
        // Each lookup is null-safe, so a key missing from the XML is skipped.
        listOf(
            "mode", "encryption_method",
            "balancing_strategy", "upload_compression",
            "download_compression",
        ).forEach { key ->
            compat.findPreference<ListPreference>(key)
                ?.let(::keepUnlistedValue)
        }

        // Show the default value as the summary while a field is blank.
        DEFAULTS.forEach { (key, def) ->
            compat.findPreference<EditTextPreference>(key)
                ?.summaryProvider = Preference.SummaryProvider<EditTextPreference> { pref ->
                    pref.text?.trim().orEmpty().ifEmpty {
                        // Example: a packet_duplication of "  " trims to empty, so the summary
                        // shows setting_default_value formatted with "3".
                        pref.context.getString(R.string.setting_default_value, def)
                    }
                }
        }

        // Re-run validation when the resolver list selection changes.
        resolverList.attach(compat) { form?.refresh() }
        // Registered after the picker is attached, on the same fragment.
        ScannerUi.bindFindResolvers(this, compat)
    }

    override fun onResume() {
        super.onResume()
        // Only a non-negative id replaces the current selection; a negative result leaves it
        // unchanged.
        val takeResolverList = ScannerUi.takeResolverList(DataStore.editingId)
        if (takeResolverList >= 0L) {
            resolverList.select(takeResolverList)
        }
    }

    override fun createEntity() = MasterDns()

    override fun readUnboundFromCache(dns: MasterDns) {
        // Trimmed because the timeout is free text, so " 2s " is stored as "2s".
        dns.mtu_test_timeout = dns.mtu_test_timeout.trim()
        // The resolver list id is held by the picker, not a preference key.
        dns.resolvers.ipListId = resolverList.read()
    }

    override fun writeUnboundToCache(dns: MasterDns) {
        val store = DataStore.profileCacheStore
        // A blank mode or encryption method is written as "socks5" or "xor", so those list
        // preferences always open with a value.
        store.putString("mode", dns.mode.ifEmpty { "socks5" })
        store.putString("encryption_method", dns.encryption_method.ifEmpty { "xor" })
        // Non-positive or unparseable counts are cleared so the default applies.
        COUNTS.forEach { key ->
            val valid = store.getString(key)?.toIntOrNull()?.let { it > 0 } ?: false
            if (!valid) store.putString(key, "")
        }
        // Push the stored resolver list id into the picker's selection.
        resolverList.write(dns.resolvers.ipListId)
    }

    companion object {
        /**
         * These eight keys are bound as int, get numeric input and are blanked when not positive.
         */
        private val COUNTS = arrayOf(
            "packet_duplication",
            "setup_packet_duplication",
            "mtu_min_upload",
            "mtu_max_upload",
            "mtu_min_download",
            "mtu_max_download",
            "mtu_test_retries",
            "mtu_test_parallelism",
        )
        /**
         * Used only to build summaries; it also covers mtu_test_timeout, which is a text field and
         * not in COUNTS.
         */
        private val DEFAULTS = listOf(
            "packet_duplication" to "3",
            "setup_packet_duplication" to "4",
            "mtu_min_upload" to "38",
            "mtu_max_upload" to "150",
            "mtu_min_download" to "200",
            "mtu_max_download" to "4000",
            "mtu_test_retries" to "2",
            "mtu_test_timeout" to "2s",
            "mtu_test_parallelism" to "32",
        )
    }
}
