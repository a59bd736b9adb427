/*
 * Connects the multiplex settings of a profile to preference screens, using one key prefix that
 * defaults to "multiplex". Rows converts a MuxSettings value to and from text and boolean entries
 * in the profile cache store. The validation rules and summaries are registered against the same
 * prefixed keys. In setup, listeners on the enabled menu, the mode menu and the brutal switch
 * share three local flags. Each listener calls refresh, which recomputes which rows are visible
 * and editable from those flags.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.common.MuxSettings
import io.nekohasekai.sagernet.ui.ValidationForm
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation
import moe.landaro.nb4a.proxy.CustomRows
import moe.landaro.nb4a.proxy.PreferenceBindingManager

object MuxBlock {

    const val MODE_STREAMS = "max_streams"
    const val MODE_CONNECTIONS = "max_connections"

    fun bind(manager: PreferenceBindingManager, prefix: String = "multiplex") {
        manager.muxState(prefix, Rows(prefix))
    }

    fun bindValidation(form: ValidationForm, prefix: String = "multiplex") {
        // The two pool limits and both brutal bandwidths need a non-empty value in
        // 1..Int.MAX_VALUE, while min_streams below may be 0.
        val positive = Validation.Rules.int(1, Int.MAX_VALUE.toLong(), Empty.Required)
        listOf("max_streams", "max_connections", "brutal.up_mbps", "brutal.down_mbps").forEach {
            form.bind("$prefix.$it", positive).warning()
        }
        form.bind("$prefix.min_streams", Validation.Rules.int(0, Int.MAX_VALUE.toLong())).warning()
    }

    fun modeSummary(scope: PreferenceFragmentCompat, key: String) {
        // Only the exact MODE_CONNECTIONS value gets the connections summary; any other value,
        // including null, falls back to the streams summary.
        scope.findPreference<ListPreference>(key)?.setSummaryProvider {
            val pref = it as ListPreference
            pref.context.getString(
                if (pref.value == MODE_CONNECTIONS) R.string.mux_mode_max_connections_sum
                else R.string.mux_mode_max_streams_sum
            )
        }
    }

    /**
     * key turns a short name into a full preference key; for example, setup passes a lambda that
     * maps "max_streams" to "multiplex.max_streams".
     */
    fun poolVisibility(
        scope: PreferenceFragmentCompat,
        mode: String,
        detached: Boolean,
        locked: Boolean = false,
        key: (String) -> String,
    ) {
        val byConnections = mode == MODE_CONNECTIONS
        scope.setVisible(!byConnections, key("max_streams"))
        scope.setVisible(byConnections, key("max_connections"), key("min_streams"))
        // The bandwidth rows appear when either flag is set, but only detached disables the mode
        // and pool rows below.
        scope.setVisible(detached || locked, key("brutal.up_mbps"), key("brutal.down_mbps"))
        for (remote in arrayOf("mode", "max_streams", "max_connections", "min_streams")) {
            scope.findPreference<Preference>(key(remote))?.isEnabled = !detached
        }
    }

    fun setup(
        scope: PreferenceFragmentCompat,
        prefix: String = "multiplex",
        buildContext: BuildContext = SettingsMapper.buildContext(),
    ) {
        val enabledKey = "$prefix.enabled"

        scope.numberInput(
            "$prefix.max_streams",
            "$prefix.max_connections",
            "$prefix.min_streams",
            "$prefix.brutal.up_mbps",
            "$prefix.brutal.down_mbps",
        )
        scope.findPreference<ListPreference>("$prefix.protocol")?.keepUnlistedValue()

        val muxCategory = scope.findPreference<PreferenceCategory>("muxCategory")
        var enabled = false
        var byConnections = false
        var platformLocked = false
        // Hides every row in muxCategory except the enabled menu while enabled is false. The pool
        // rules are applied only when enabled is true, so hidden rows are not touched.
        fun refresh() {
            muxCategory?.setChildrenVisible(enabled, setOf(enabledKey))
            // The brutal switch state is passed as the detached argument, so turning it on shows
            // the bandwidth rows and disables mode and pool editing.
            if (enabled) poolVisibility(scope, if (byConnections) MODE_CONNECTIONS else MODE_STREAMS, platformLocked) { "$prefix.$it" }
        }
        scope.onMenu(enabledKey) {
            // Only the menu value "3" opens the category; every other value hides it.
            enabled = it == "3"
            refresh()
        }
        scope.onMenu("$prefix.mode") {
            byConnections = it == MODE_CONNECTIONS
            refresh()
        }
        scope.onSwitch("$prefix.brutal.enabled") {
            platformLocked = it
            refresh()
        }
        scope.presetTriSummary(enabledKey, buildContext.muxDefaultOn)
        modeSummary(scope, "$prefix.mode")
    }

    class Rows(private val prefix: String) : CustomRows<MuxSettings> {
        /**
         * Read through a getter, so each access goes back to DataStore.profileCacheStore.
         */
        private val store get() = DataStore.profileCacheStore

        // Missing or non-numeric values read as 0.
        private fun number(name: String) = store.getString("$prefix.$name")?.trim()?.toIntOrNull() ?: 0

        // Non-positive values are stored as empty text.
        private fun positive(value: Int) = if (value > 0) value.toString() else ""

        /**
         * A missing protocol reads as "", and a missing mode reads as streams mode.
         */
        override fun read() = MuxSettings(
            protocol = store.getString("$prefix.protocol") ?: "",
            by_connections = store.getString("$prefix.mode") == MODE_CONNECTIONS,
            max_streams = number("max_streams"),
            max_connections = number("max_connections"),
            min_streams = number("min_streams"),
            padding = store.getBoolean("$prefix.padding", false),
            brutal = store.getBoolean("$prefix.brutal.enabled", false),
            brutal_up_mbps = number("brutal.up_mbps"),
            brutal_down_mbps = number("brutal.down_mbps"),
        )

        override fun write(config: MuxSettings) {
            store.putString("$prefix.protocol", config.protocol)
            // The mode is always written in full, so a later read gives back the same
            // by_connections value.
            store.putString("$prefix.mode", if (config.by_connections) MODE_CONNECTIONS else MODE_STREAMS)
            store.putString("$prefix.max_streams", positive(config.max_streams))
            store.putString("$prefix.max_connections", positive(config.max_connections))
            // Unlike the positive fields, min_streams keeps 0 as "0", and a negative value such as
            // -3 is also stored as "0".
            store.putString("$prefix.min_streams", config.min_streams.coerceAtLeast(0).toString())
            store.putBoolean("$prefix.padding", config.padding)
            store.putBoolean("$prefix.brutal.enabled", config.brutal)
            store.putString("$prefix.brutal.up_mbps", positive(config.brutal_up_mbps))
            store.putString("$prefix.brutal.down_mbps", positive(config.brutal_down_mbps))
        }
    }
}
