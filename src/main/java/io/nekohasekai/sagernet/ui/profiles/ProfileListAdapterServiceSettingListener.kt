package io.nekohasekai.sagernet.ui.profiles

import androidx.preference.PreferenceDataStore

import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ui.test.ServiceResults

/**
 * When the disabled service checks setting changes, drops the cached disabled set and redraws
 * the list on the main thread, re-applying an active filter.
 */
internal class ProfileListAdapterServiceSettingListener(private val adapter: ProfileListAdapter) :
    OnPreferenceDataStoreChangeListener {

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        // Changes to any other key are ignored.
        if (key != SettingsRegistry.SERVICE_CHECK_DISABLED.key) return
        // Invalidated before the redraw, so the redrawn rows read the new disabled set.
        ServiceResults.invalidateDisabled()
        adapter.fragment.onMain {
            adapter.notifyAllContent()
            // The list is filtered again because the disabled set can change which rows match.
            if (adapter.isFiltered) adapter.refilter(0L)
        }
    }
}
