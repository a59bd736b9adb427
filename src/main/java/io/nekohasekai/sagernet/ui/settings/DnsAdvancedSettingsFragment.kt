/*
 * Sets up validation and linked switch states for the advanced DNS settings screen. Cache capacity
 * must be an int from 0 to Int.MAX_VALUE and only gets a warning when small; the query and
 * optimistic timeouts must be durations, and both show a default summary. The local sync function
 * keeps the optimistic switch, its timeout and the two disable switches consistent. Each switch's
 * change listener calls sync and then needReload.
 */
package io.nekohasekai.sagernet.ui.settings

import androidx.preference.EditTextPreference
import androidx.preference.SwitchPreference
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.SettingValidators
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

class DnsAdvancedSettingsFragment : SettingsScreenFragment(R.xml.settings_dns_advanced) {

    override fun bind() {
        val cacheKey = SettingsRegistry.DNS_CACHE_CAPACITY.key
        gateInt(
            cacheKey,
            Validation.Rules.int(0L, Int.MAX_VALUE.toLong(), Empty.Required),
        )
        // A small non-zero capacity is accepted but only warned about.
        validation.bind(cacheKey) { value ->
            val n = Validation.toInt(value) ?: return@bind ""
            // For example, 512 gives the warning, while 0 and 1024 give none; a value that does
            // not parse as an int is left to the gateInt rule above.
            if (n in 1L..1023L) vtr(R.string.validation_dns_cache_small) else ""
        }.warning()
        for (durationKey in listOf(
            SettingsRegistry.DNS_QUERY_TIMEOUT.key,
            SettingsRegistry.DNS_OPTIMISTIC_TIMEOUT.key,
        )) {
            gateText(durationKey, Validation.Rules.duration(), R.string.invalid_duration) {
                SettingValidators.isDurationOrEmpty(it)
            }
        }
        (pref(SettingsRegistry.DNS_QUERY_TIMEOUT.key) as EditTextPreference).summaryProvider =
            DefaultSummaryProvider("10s")
        (pref(SettingsRegistry.DNS_OPTIMISTIC_TIMEOUT.key) as EditTextPreference).summaryProvider =
            DefaultSummaryProvider("3d")
        reloadOn(SettingsRegistry.DNS_PERSIST_CACHE.key, SettingsRegistry.DNS_REVERSE_MAPPING.key)

        val optimistic = pref(SettingsRegistry.DNS_OPTIMISTIC.key) as SwitchPreference
        val optimisticTimeout = pref(SettingsRegistry.DNS_OPTIMISTIC_TIMEOUT.key)
        val disableCache = pref(SettingsRegistry.DNS_DISABLE_CACHE.key) as SwitchPreference
        val disableExpire = pref(SettingsRegistry.DNS_DISABLE_EXPIRE.key) as SwitchPreference
        val persistCache = pref(SettingsRegistry.DNS_PERSIST_CACHE.key)
        // Takes the three switch states as arguments because a change listener runs before the new
        // value is stored. Example: with disable-cache on, optimistic is cleared and locked, its
        // timeout is disabled, and persist-cache is disabled. With only optimistic on, the timeout
        // is enabled and both disable switches are locked.
        fun sync(optOn: Boolean, dcOn: Boolean, deOn: Boolean) {
            val lock = dcOn || deOn
            if (lock) {
                // Setting isChecked directly does not call the change listener, so sync is not
                // entered again here.
                if (optimistic.isChecked) optimistic.isChecked = false
                optimistic.isEnabled = false
            } else {
                optimistic.isEnabled = true
            }
            val enableTimeout = optOn && !dcOn && !deOn
            optimisticTimeout.isEnabled = enableTimeout
            disableCache.isEnabled = !enableTimeout
            disableExpire.isEnabled = !enableTimeout
            persistCache.isEnabled = !dcOn
        }
        // Applies the lock rules once to the stored states before any switch has been changed.
        sync(optimistic.isChecked, disableCache.isChecked, disableExpire.isChecked)
        optimistic.setOnPreferenceChangeListener { _, newValue ->
            sync(newValue as Boolean, disableCache.isChecked, disableExpire.isChecked)
            needReload()
            // Returning true accepts the change, so the new value is stored.
            true
        }
        disableCache.setOnPreferenceChangeListener { _, newValue ->
            sync(optimistic.isChecked, newValue as Boolean, disableExpire.isChecked)
            needReload()
            true
        }
        disableExpire.setOnPreferenceChangeListener { _, newValue ->
            sync(optimistic.isChecked, disableCache.isChecked, newValue as Boolean)
            needReload()
            true
        }
    }
}
