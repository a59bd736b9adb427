/*
 * Lets one object act as a preference's edit-text binder, summary provider and click listener,
 * handing the stored fragment to static handlers on GroupPreferenceFragment. The classId fixed at
 * construction picks the binder and the summary helper for the object's whole life.
 */
package io.nekohasekai.sagernet.ui

import android.widget.EditText

import androidx.preference.EditTextPreference
import androidx.preference.Preference

import moe.landaro.nb4a.ui.SimpleMenuPreference

// Preference listener forwarding to GroupSettingsActivity.GroupPreferenceFragment statics.
// The `fragment` is the explicit receiver. classId picks which static.
internal class GroupPreferenceListener(
    val fragment: GroupSettingsActivity.GroupPreferenceFragment,
    val classId: Int
) : EditTextPreference.OnBindEditTextListener, Preference.SummaryProvider<Preference>,
    Preference.OnPreferenceClickListener {
    override fun onBindEditText(text: EditText) {
        // Unlike provideSummary, the special case here is 1; 0 and every other value bind through
        // bindIntervalField.
        when (classId) {
            1 -> GroupSettingsActivity.GroupPreferenceFragment.bindEndpointAddressField(
                fragment, text
            )
            else -> GroupSettingsActivity.GroupPreferenceFragment.bindIntervalField(
                fragment, text
            )
        }
    }

    /**
     * classId plays no part here, and the handler's boolean is passed back as the click-handled
     * result.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        return GroupSettingsActivity.GroupPreferenceFragment.clickPreference(fragment, preference)
    }

    /**
     * The casts depend on classId: an instance with classId 0 must serve a SimpleMenuPreference
     * and any other an EditTextPreference, or a ClassCastException is thrown.
     */
    override fun provideSummary(preference: Preference): CharSequence {
        return when (classId) {
            0 -> GroupSettingsActivity.GroupPreferenceFragment.summaryMenu(
                fragment,
                preference as SimpleMenuPreference
            )
            else -> GroupSettingsActivity.GroupPreferenceFragment.summaryEdit(
                fragment,
                preference as EditTextPreference
            )
        }
    }
}
