package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore

/** Told about every write to a store it is registered with. */
interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
