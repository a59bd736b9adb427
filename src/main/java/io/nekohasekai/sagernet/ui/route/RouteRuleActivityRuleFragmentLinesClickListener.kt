/*
 * Routes a preference click to one of three RuleFragment handlers. Each call passes the fragment,
 * the bound lines preference and the clicked preference, and the handler's Boolean is returned as
 * the click-consumed result.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.preference.Preference
import io.nekohasekai.sagernet.widget.StringLinesPreference

// Click listener bound to a string-lines preference; [kind] selects the handler.
class RouteRuleActivityRuleFragmentLinesClickListener(
    val fragment: RouteRuleActivity.RuleFragment,
    val linesPreference: StringLinesPreference,
    val kind: Int,
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        return when (kind) {
            0 -> RouteRuleActivity.RuleFragment.stringListEditClick(
                fragment,
                linesPreference,
                preference
            )
            // Kind 1 is the alternate edit handler; every kind other than 0 or 1 reloads the
            // lines.
            1 -> RouteRuleActivity.RuleFragment.stringListEditAltClick(
                fragment,
                linesPreference,
                preference
            )
            else -> RouteRuleActivity.RuleFragment.reloadLinesClick(
                fragment,
                linesPreference,
                preference
            )
        }
    }
}
