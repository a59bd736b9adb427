package io.nekohasekai.sagernet.ui

import android.widget.EditText

import androidx.preference.EditTextPreference
import androidx.preference.Preference

import moe.landaro.nb4a.ui.SimpleMenuPreference

// Preference listener forwarding to GroupSettingsActivity.GroupPreferenceFragment statics,
// carrying a captured string. classId picks which static.
internal class GlobalDefaultPreferenceListener(val value: String, val classId: Int) :
    EditTextPreference.OnBindEditTextListener, Preference.SummaryProvider<SimpleMenuPreference> {
    override fun onBindEditText(text: EditText) {
        // Only classId 0 uses bindUserAgentField; any other value binds through bindDeviceField.
        when (classId) {
            0 ->
                GroupSettingsActivity.GroupPreferenceFragment.bindUserAgentField(
                    value,
                    text
                )
            else ->
                GroupSettingsActivity.GroupPreferenceFragment.bindDeviceField(
                    value,
                    text
                )
        }
    }

    /**
     * This ignores classId, so every instance summarizes through summaryMenuValue with the
     * captured value.
     */
    override fun provideSummary(preference: SimpleMenuPreference): CharSequence {
        return GroupSettingsActivity.GroupPreferenceFragment.summaryMenuValue(value, preference)
    }
}
