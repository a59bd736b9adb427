/*
 * Adapts a one-argument callback to four RuleFragment handlers that take the fragment plus a
 * value, and returns the handler's result.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.preference.Preference

// Fragment callback; [kind] selects the handler and the argument type.
class RouteRuleActivityRuleFragmentValueFunction(
    val fragment: RouteRuleActivity.RuleFragment,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> RouteRuleActivity.RuleFragment.stringListEditValue(
                fragment,
                value as String
            )
            1 -> RouteRuleActivity.RuleFragment.reloadValue(
                fragment,
                value as String
            )
            // Kind 2 is the only case whose argument is a Preference; kinds 0, 1 and every value
            // above 2 cast it to String, with those above 2 going to setupValue.
            2 -> RouteRuleActivity.RuleFragment.reloadPreference(
                fragment,
                value as Preference
            )
            else -> RouteRuleActivity.RuleFragment.setupValue(
                fragment,
                value as String
            )
        }
    }
}
