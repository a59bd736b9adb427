/*
 * One object serves as summary provider, change listener and click listener for a rule preference.
 * Changes and clicks go to the same two RuleFragment handlers whatever kind is. Kind only picks
 * the summary: 0 and any value outside 2 to 4, including 1, summarize a SimpleMenuPreference,
 * while 2 to 4 summarize a StringLinesPreference.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.preference.Preference
import io.nekohasekai.sagernet.widget.StringLinesPreference
import moe.landaro.nb4a.ui.SimpleMenuPreference

// Summary provider and change/click listener; only the summary depends on [kind].
class RouteRuleActivityRuleFragmentPreferenceListener(
    val fragment: RouteRuleActivity.RuleFragment,
    val kind: Int,
) : Preference.SummaryProvider<Preference>, Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {
    /**
     * The returned Boolean decides whether the preference stores newValue; false keeps the old
     * value.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        return RouteRuleActivity.RuleFragment.onPreferenceChanged(
            fragment,
            preference,
            newValue
        )
    }

    /**
     * Returning true marks the click as handled for the preference framework.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        return RouteRuleActivity.RuleFragment.onPreferenceClicked(
            fragment,
            preference
        )
    }

    /**
     * Kind must match the preference class, since the cast below throws when the summary is first
     * requested on a preference of the other type.
     */
    override fun provideSummary(preference: Preference): CharSequence? {
        return when (kind) {
            0 -> RouteRuleActivity.RuleFragment.menuSummary(
                fragment,
                preference as SimpleMenuPreference
            )
            2 -> RouteRuleActivity.RuleFragment.linesSummary(
                fragment,
                preference as StringLinesPreference
            )
            3 -> RouteRuleActivity.RuleFragment.linesPreviewSummary(
                fragment,
                preference as StringLinesPreference
            )
            4 -> RouteRuleActivity.RuleFragment.linesCountSummary(
                fragment,
                preference as StringLinesPreference
            )
            else -> RouteRuleActivity.RuleFragment.menuEntrySummary(
                fragment,
                preference as SimpleMenuPreference
            )
        }
    }
}
