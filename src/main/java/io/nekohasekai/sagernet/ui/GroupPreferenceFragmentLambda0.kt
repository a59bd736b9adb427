package io.nekohasekai.sagernet.ui

import android.widget.EditText

import androidx.preference.EditTextPreference
import androidx.preference.Preference

import moe.landaro.nb4a.ui.SimpleMenuPreference

// Preference listener forwarding to GroupSettingsActivity.GroupPreferenceFragment statics,
// carrying a captured string. classId picks which static.
internal class GroupPreferenceFragmentLambda0(val value: String, val classId: Int) :
    EditTextPreference.OnBindEditTextListener, Preference.SummaryProvider<SimpleMenuPreference> {
    override fun onBindEditText(text: EditText) {
        // Only classId 0 uses bindEditText0; any other value binds through bindEditText1.
        when (classId) {
            0 ->
                GroupSettingsActivity.GroupPreferenceFragment.bindEditText0(
                    value,
                    text
                )
            else ->
                GroupSettingsActivity.GroupPreferenceFragment.bindEditText1(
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
