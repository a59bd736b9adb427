/*
 * Edits the WebDAV URL, user and password without touching the stored values until Save. The three
 * keys are copied from configurationStore into profileCacheStore, the nested preference screen
 * reads and writes profileCacheStore, and Save copies them back. Cancel or any other dismissal
 * leaves configurationStore unchanged.
 */
package io.nekohasekai.sagernet.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.backup.WebDavBackup
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sagernet.databinding.LayoutWebdavSettingsBinding

/** The WebDAV folder and its credentials, edited as scratch values and kept in the app's settings on Save. */
class WebDavSettingsDialog : DialogFragment() {

    class Preferences : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before the preferences are inflated, so they load from and save to the scratch
            // copy.
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            setPreferencesFromResource(R.xml.webdav_preferences, rootKey)
        }
    }

    private fun copy(from: RoomPreferenceDataStore, to: RoomPreferenceDataStore) =
        listOf(WebDavBackup.KEY_URL, WebDavBackup.KEY_USER, WebDavBackup.KEY_PASSWORD).forEach { to.putString(it, from.getString(it)) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Copied only on first creation: after recreation the scratch store holds unsaved edits,
        // which a new copy would overwrite.
        if (savedInstanceState == null) copy(DataStore.configurationStore, DataStore.profileCacheStore)
        val builder = MaterialAlertDialogBuilder(requireContext())
        return builder.setTitle(R.string.label_webdav_settings)
            .setView(LayoutWebdavSettingsBinding.inflate(LayoutInflater.from(builder.context)).root)
            .setPositiveButton(R.string.route_profile_save) { _, _ -> copy(DataStore.profileCacheStore, DataStore.configurationStore) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /** The settings list goes into the dialog's view, which exists once the dialog is shown. */
    override fun onStart() {
        super.onStart()
        // onStart runs on every start; the check keeps the preference fragment from being added
        // again.
        if (childFragmentManager.findFragmentById(R.id.settings) == null) {
            childFragmentManager.beginTransaction().replace(R.id.settings, Preferences()).commit()
        }
    }
}
