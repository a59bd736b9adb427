package io.nekohasekai.sagernet.ui.profile

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.common.XrayMuxSettings
import io.nekohasekai.sagernet.outbound.common.xrayXudpProxyUDP443Modes
import io.nekohasekai.sagernet.ui.ValidationForm
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation
import moe.landaro.nb4a.proxy.CustomRows
import moe.landaro.nb4a.proxy.PreferenceBindingManager

/**
 * Preference block for the xray-mux settings, stored under
 * `{prefix}.{concurrency,maxConnections,xudpConcurrency,xudpProxyUDP443}` keys.
 */
object XrayMuxBlock {

    /** Concurrency counts, from -1 up to the 16-bit signed maximum. Required. */
    val COUNT_RULE =
        Validation.Rules.int(-1L, Short.MAX_VALUE.toLong(), Empty.Required)

    /** maxConnections: 0/blank = no limit. */
    val MAX_CONNECTIONS_RULE =
        Validation.Rules.int(0L, Short.MAX_VALUE.toLong())

    /** Row keys, as `{prefix}.{suffix}` (EditTextPreference / ListPreference). */
    private val ROWS = listOf("concurrency", "maxConnections", "xudpConcurrency", "xudpProxyUDP443")

    /**
     * Number inputs for the numeric rows and dynamic summaries for maxConnections and
     * xudpProxyUDP443, with preference keys resolved through [key].
     */
    fun inputs(pref: PreferenceFragmentCompat, key: (String) -> String) {
        // The concurrency rows need a signed input because COUNT_RULE allows -1. maxConnections
        // has a floor of 0, so plain digits are enough.
        pref.signedNumberInput(key("concurrency"), key("xudpConcurrency"))
        pref.numberInput(key("maxConnections"))

        pref.findPreference<EditTextPreference>(key("maxConnections"))?.summaryProvider =
            Preference.SummaryProvider<EditTextPreference> { p ->
                val value = p.text?.trim().orEmpty()
                if (value.isEmpty() || value == "0") p.context.getString(R.string.xray_mux_no_limit)
                else value
            }
        pref.findPreference<ListPreference>(key("xudpProxyUDP443"))?.summaryProvider =
            Preference.SummaryProvider<ListPreference> { p ->
                p.context.getString(
                    when (p.value) {
                        "allow" -> R.string.xray_mux_udp443_allow_sum
                        "skip" -> R.string.xray_mux_udp443_skip_sum
                        else -> R.string.xray_mux_udp443_reject_sum
                    },
                )
            }
    }

    /**
     * Wires the block onto [pref] against the preference keys under [prefix]: the
     * concurrency / xudp edit rows, the enabled menu with its preset summary, and the
     * custom-row visibility (shown when the menu value is "3").
     */
    fun setup(
        pref: PreferenceFragmentCompat,
        prefix: String = "multiplex",
        ctx: BuildContext = SettingsMapper.buildContext(),
    ) {
        val enabled = "$prefix.enabled"
        inputs(pref) { "$prefix.$it" }
        // The keys are turned into an array so they can be spread into the vararg of setVisible.
        val custom = ROWS.map { "$prefix.$it" }.toTypedArray()
        // The four custom rows are visible only when the menu value is "3". Every other mode hides
        // them.
        pref.onMenu(enabled) { mode ->
            pref.setVisible(mode == "3", *custom)
        }
        pref.presetTriSummary(enabled, ctx.xrayMuxDefaultOn)
    }

    /** Binds the xray-mux fields into [manager] against the keys derived from [prefix]. */
    fun bind(manager: PreferenceBindingManager, prefix: String = "multiplex") {
        manager.muxState(prefix, Rows(prefix))
    }

    /** Attaches validation rules for the numeric rows, against keys derived from [prefix]. */
    fun bindValidation(form: ValidationForm, prefix: String = "multiplex") {
        // Both concurrency fields are required, while maxConnections may be left blank.
        form.bind("$prefix.concurrency", COUNT_RULE)
        form.bind("$prefix.maxConnections", MAX_CONNECTIONS_RULE)
        form.bind("$prefix.xudpConcurrency", COUNT_RULE)
    }

    /**
     * Rows for the xray-mux fields, stored as strings in the profile cache store
     * under [prefix].
     */
    class Rows(private val prefix: String) :
        CustomRows<XrayMuxSettings> {
        /**
         * This is a getter, so profileCacheStore is looked up on every access instead of once at
         * construction.
         */
        private val store get() = DataStore.profileCacheStore
        private fun str(suffix: String) = store.getString("$prefix.$suffix")
        /**
         * Missing, blank, non-numeric or out-of-Int-range text all read as 0.
         */
        private fun number(suffix: String) = str(suffix)?.trim()?.toIntOrNull() ?: 0

        override fun read() = XrayMuxSettings(
            concurrency = number("concurrency"),
            max_connections = number("maxConnections"),
            xudp_concurrency = number("xudpConcurrency"),
            xudp_proxy_udp443 = str("xudpProxyUDP443").orEmpty(),
        )

        override fun write(settings: XrayMuxSettings) {
            store.putString("$prefix.concurrency", settings.concurrency.toString())
            // A limit of 0 or below is stored as blank, and the summary shows blank as "no limit".
            // When read back, blank becomes 0, so the value round-trips.
            store.putString(
                "$prefix.maxConnections",
                settings.max_connections.takeIf { it > 0 }?.toString().orEmpty(),
            )
            store.putString("$prefix.xudpConcurrency", settings.xudp_concurrency.toString())
            // Any mode not in xrayXudpProxyUDP443Modes is replaced by the first entry there. The
            // summary provider shows the reject text for any value other than "allow" or "skip".
            store.putString(
                "$prefix.xudpProxyUDP443",
                if (settings.xudp_proxy_udp443 in xrayXudpProxyUDP443Modes)
                    settings.xudp_proxy_udp443
                else
                    xrayXudpProxyUDP443Modes[0],
            )
        }
    }
}
