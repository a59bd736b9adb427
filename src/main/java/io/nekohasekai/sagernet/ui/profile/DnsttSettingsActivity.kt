/*
 * Edits a DNS tunnel profile on a preference screen, with three modes kept in one menu value:
 * classic, native (vaydns) and its compat variant. The keys registered in init are bound to the
 * profile through pbm. The mode, the compat flag, the request rate and the resolver list id are
 * copied by hand in readUnboundFromCache and writeUnboundToCache. Picking a mode or backend shows
 * or hides rows and redraws the default summaries, and any change to the mode, domain, name length
 * or client id size recomputes the payload size row.
 */
package io.nekohasekai.sagernet.ui.profile

import android.text.InputType
import android.widget.EditText
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.common.DnsTunnelChecks
import io.nekohasekai.sagernet.outbound.types.Dnstt
import io.nekohasekai.sagernet.outbound.types.DnsttChecks
import io.nekohasekai.sagernet.outbound.types.dnsTunnelNumberText
import io.nekohasekai.sagernet.ui.ValidationForm
import io.nekohasekai.sagernet.ui.iplist.ResolverListRow
import io.nekohasekai.sagernet.ui.scan.ScannerUi
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

class DnsttSettingsActivity : BindingSettingsActivity<Dnstt>() {

    override val preferencesResource = R.xml.dnstt_preferences

    /**
     * After the resolver list changes, the validation form is refreshed so its resolver check runs
     * again.
     */
    private val resolverList = ResolverListRow(KEY_RESOLVER_LIST)
    /**
     * Rows shown only while the backend is socks; the shadowsocks and ssh arrays work the same way
     * for their backend values.
     */
    private val socksRows = arrayOf("socks_username", "socks_password", "socks_udp_over_tcp")
    private val shadowsocksRows = arrayOf("ss_method", "ss_password", "ss_udp_over_tcp")
    private val sshRows =
        arrayOf(
            "ssh_user",
            "ssh_password",
            "ssh_private_key",
            "ssh_private_key_passphrase",
            "ssh_host_key",
            "ssh_host_key_algorithms",
            "ssh_client_version",
        )
    /**
     * Rows whose fallback lambdas read selectedMode when the summary is drawn, so they must be
     * refreshed after each mode change.
     */
    private var defaultRows = emptyList<Preference>()
    private var payloadRow: Preference? = null
    /**
     * Menu value of the mode; an empty menu value is treated as classic.
     */
    private var selectedMode = MODE_CLASSIC

    /**
     * Mode, rps and the resolver list id are not registered here, so they go through the unbound
     * read and write methods instead.
     */
    init {
        pbm.text("name")
        pbm.text("domain")
        pbm.text("public_key")
        pbm.text("record_type")
        pbm.int("client_id_size")
        pbm.int("max_qname_len")
        pbm.text("resolvers.lines")
        pbm.text("resolver_strategy")
        pbm.bool("tcp_fallback")
        pbm.text("backend")
        pbm.text("socks_username")
        pbm.text("socks_password")
        pbm.bool("socks_udp_over_tcp")
        pbm.text("ss_method")
        pbm.text("ss_password")
        pbm.bool("ss_udp_over_tcp")
        pbm.text("ssh_user")
        pbm.text("ssh_password")
        pbm.text("ssh_private_key")
        pbm.text("ssh_private_key_passphrase")
        pbm.text("ssh_host_key")
        pbm.text("ssh_host_key_algorithms")
        pbm.text("ssh_client_version")
        pbm.text("idle_timeout")
        pbm.text("keepalive_interval")
    }

    // Shows the entered text, or the default the mode falls back to when the field is empty.
    private fun defaultSummary(
        preferences: PreferenceFragmentCompat,
        key: String,
        value: () -> String?,
    ): Preference? =
        preferences.findPreference<EditTextPreference>(key)?.apply {
            summaryProvider =
                Preference.SummaryProvider<EditTextPreference> {
                    // The text is trimmed, so input of only spaces shows the default.
                    val custom = it.text.orEmpty().trim()
                    if (custom.isNotEmpty()) return@SummaryProvider custom
                    val fallback = value()
                    // A null fallback, as rps gives, shows the plain default label with no value.
                    if (fallback == null) it.context.getString(R.string.setting_default)
                    else it.context.getString(R.string.setting_default_value, fallback)
                }
        }

    /**
     * Only plain vaydns counts; compat is not native, so it hides record type and client id size
     * and uses the classic idle and keepalive defaults.
     */
    private fun isNativeMode(): Boolean = selectedMode == MODE_VAYDNS

    /**
     * Number keypad that allows a decimal point, a single line, and the cursor placed after any
     * existing text.
     */
    private fun configureRpsInput(text: EditText) {
        text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        text.setSingleLine(true)
        text.setSelection(text.text.length)
    }

    private val rpsInputListener =
        EditTextPreference.OnBindEditTextListener { text ->
            configureRpsInput(text)
        }

    private fun defaultClientIdSize(): String = "2"

    private fun defaultRps(): String? = null

    override fun onPreferencesCreated(preferences: PreferenceFragmentCompat) {
        // These two fields take whole numbers; rps gets its own listener so decimals can be typed.
        preferences.numberInput("client_id_size", "max_qname_len")
        preferences.findPreference<EditTextPreference>("rps")?.setOnBindEditTextListener(rpsInputListener)
        preferences.passwordSummary(
            "socks_password",
            "ss_password",
            "ssh_password",
            "ssh_private_key_passphrase",
        )
        preferences.multilineInput(
            "resolvers.lines",
            "ssh_private_key",
            "ssh_host_key",
            "ssh_host_key_algorithms",
        )
        for (key in arrayOf("record_type", "resolver_strategy", "backend", "ss_method"))
            preferences.findPreference<ListPreference>(key)?.keepUnlistedValue()

        // form may be null here, in which case nothing is refreshed.
        resolverList.attach(preferences) { form?.refresh() }
        ScannerUi.bindFindResolvers(this, preferences)

        defaultRows =
            listOf(
                defaultSummary(preferences, "client_id_size") { defaultClientIdSize() },
                defaultSummary(preferences, "max_qname_len") { if (isNativeMode()) "101" else "253" },
                defaultSummary(preferences, "idle_timeout") { if (isNativeMode()) "10s" else "2m" },
                defaultSummary(preferences, "keepalive_interval") {
                    if (isNativeMode()) "2s" else "10s"
                },
                defaultSummary(preferences, KEY_RPS) { defaultRps() },
            ).filterNotNull()
        payloadRow = preferences.findPreference("payload")

        preferences.onMenu(KEY_MODE) {
            // Record type and client id size appear only in native mode, while max_qname_len
            // appears in both vaydns modes.
            selectedMode = it.ifEmpty { MODE_CLASSIC }
            preferences.setVisible(isNativeMode(), "record_type", "client_id_size")
            preferences.setVisible(selectedMode != MODE_CLASSIC, "max_qname_len")
            defaultRows.forEach(Preference::refreshSummary)
            updatePayload()
        }
        preferences.onMenu("backend") {
            preferences.setVisible(it == "socks", *socksRows)
            preferences.setVisible(it == "shadowsocks", *shadowsocksRows)
            preferences.setVisible(it == "ssh", *sshRows)
        }
    }

    override fun onResume() {
        super.onResume()
        val id =
            ScannerUi.takeResolverList(DataStore.editingId)
        if (id >= 0) resolverList.select(id)
    }

    /**
     * Empty text passes, and so do values such as 12, 2.5, 3. or 1e3; text such as -1 or 1,5 gets
     * the error text.
     */
    private fun validateNumber(value: String): String =
        if (value.isEmpty() || RPS_TEXT.matches(value)) ""
        else vtr(R.string.validation_must_be_number)

    override fun bindValidation(form: ValidationForm) {
        // A stored 0 is shown as an empty field by writeUnboundToCache, so the row then shows its
        // mode default.
        form.bind("client_id_size", Validation.Rules.int(0L, 253L))
        form.bind("max_qname_len", Validation.Rules.int(0L, 253L))
        form.bind("rps", ::validateNumber)
        resolverList.bindValidation(form)
    }

    /**
     * Maps an issue key to the preference key used for it; for any other key the result is null.
     */
    override fun issueKey(key: String): String? =
        when (key) {
            "dnstt_compat" -> KEY_MODE
            "ssh_auth" -> "ssh_password"
            else -> null
        }

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String?) {
        super.onPreferenceDataStoreChanged(store, key)
        // Only keys that feed the payload size trigger a recompute.
        if (key in PAYLOAD_INPUTS) updatePayload()
    }

    // Shows the usable payload size for the current domain and mode.
    private fun updatePayload() {
        // Without a payload row there is nothing to update.
        val row = payloadRow ?: return
        val dataStore = DataStore.profileCacheStore
        val domain = dataStore.getString("domain").orEmpty().trim()
        // A non-empty result from the domain check blanks the summary instead of showing a size.
        if (DnsTunnelChecks.dnsTunnelDomain(domain).isNotEmpty()) {
            row.summary = ""
            return
        }
        // Compat is passed as vaydns, with the compat flag given separately as the second
        // argument.
        val mode = if (selectedMode != MODE_CLASSIC) MODE_VAYDNS else MODE_CLASSIC
        val nameLimit =
            if (mode == MODE_VAYDNS) QtStrings.toInt(dataStore.getString("max_qname_len").orEmpty()) else 0
        // Client id bytes count only in native mode; classic and compat pass 0.
        val clientIdBytes = if (isNativeMode()) QtStrings.toInt(dataStore.getString("client_id_size").orEmpty())
            else 0
        // A negative size from dnsttMtu is shown as 0.
        row.summary =
            getString(
                R.string.dnstt_payload_bytes,
                DnsttChecks.dnsttMtu(
                    mode,
                    selectedMode == MODE_COMPAT,
                    domain,
                    nameLimit,
                    clientIdBytes,
                ).coerceAtLeast(0).toString(),
            )
    }

    override fun createEntity() = Dnstt()

    override fun readUnboundFromCache(bean: Dnstt) {
        val dataStore = DataStore.profileCacheStore
        bean.resolvers.ipListId = resolverList.read()
        val saved = dataStore.getString(KEY_MODE).orEmpty()
        // For example, vaydns_compat gives mode vaydns with dnstt_compat true, and an empty or
        // unknown value gives classic.
        bean.mode = if (saved == MODE_VAYDNS || saved == MODE_COMPAT) MODE_VAYDNS else MODE_CLASSIC
        bean.dnstt_compat = saved == MODE_COMPAT
        // Record type and client id size are kept only for plain vaydns and are cleared for compat
        // and classic.
        if (saved != MODE_VAYDNS) {
            bean.record_type = ""
            bean.client_id_size = 0
        }
        if (bean.mode != MODE_VAYDNS) bean.max_qname_len = 0
        // Free-text fields that are bound through pbm are trimmed before saving.
        bean.domain = bean.domain.trim()
        bean.public_key = bean.public_key.trim()
        bean.idle_timeout = bean.idle_timeout.trim()
        bean.keepalive_interval = bean.keepalive_interval.trim()
        bean.socks_username = bean.socks_username.trim()
        bean.ss_method = bean.ss_method.trim()
        bean.ssh_user = bean.ssh_user.trim()
        bean.ssh_client_version = bean.ssh_client_version.trim()
        // A trailing dot is removed first, so "5." becomes "5" and then 5.0.
        val rawRps = dataStore.getString(KEY_RPS).orEmpty().trim().removeSuffix(".")
        val rps = if (RPS_TEXT.matches(rawRps)) rawRps.toDoubleOrNull() else null
        // Zero, a failed match or an infinite value gives 0.0. For example, "1e400" parses to
        // Infinity and is stored as 0.0, while " 2.5 " is stored as 2.5.
        bean.rps = if (rps != null && rps.isFinite() && rps > 0) rps else 0.0
    }

    override fun writeUnboundToCache(bean: Dnstt) {
        val dataStore = DataStore.profileCacheStore
        resolverList.write(bean.resolvers.ipListId)
        // Reverses the mapping in readUnboundFromCache, so vaydns with the compat flag set becomes
        // vaydns_compat again.
        dataStore.putString(
            KEY_MODE,
            if (bean.mode == MODE_VAYDNS) {
                if (bean.dnstt_compat) MODE_COMPAT else MODE_VAYDNS
            } else MODE_CLASSIC,
        )
        // A zero rate is shown as an empty field, so the row shows its default label.
        dataStore.putString(KEY_RPS, if (bean.rps > 0) dnsTunnelNumberText(bean.rps) else "")
        for (key in arrayOf("client_id_size", "max_qname_len")) {
            // A zero, negative or unparsable value becomes empty, such as the 0 that classic mode
            // stores for max_qname_len, so the row shows its mode default.
            if ((dataStore.getString(key)?.toIntOrNull() ?: 0) <= 0 ) dataStore.putString(key, "")
        }
    }

    companion object {
        private const val KEY_MODE = "mode"
        private const val MODE_CLASSIC = "dnstt"
        private const val MODE_VAYDNS = "vaydns"
        private const val MODE_COMPAT = "vaydns_compat"
        private const val KEY_RPS = "rps"
        private const val KEY_RESOLVER_LIST = "resolver_list"
        /**
         * Digits, then an optional fraction and an optional exponent; a sign or a leading dot does
         * not match.
         */
        private val RPS_TEXT = Regex("[0-9]+(\\.[0-9]*)?([eE][+-]?[0-9]+)?")
        /**
         * The inputs that updatePayload reads, watched by onPreferenceDataStoreChanged.
         */
        private val PAYLOAD_INPUTS = setOf(KEY_MODE, "domain", "max_qname_len", "client_id_size")
    }
}
