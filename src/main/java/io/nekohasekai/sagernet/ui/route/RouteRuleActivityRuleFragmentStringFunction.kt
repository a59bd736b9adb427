/*
 * Adapts a string-valued callback to RuleFragment handlers by prepending the fragment and the
 * fixed key to each call, and returns whatever the handler returns.
 */
package io.nekohasekai.sagernet.ui.route

// String callback bound to a fragment and a fixed string; [kind] selects the handler.
class RouteRuleActivityRuleFragmentStringFunction(
    val fragment: RouteRuleActivity.RuleFragment,
    val key: String,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The argument must be a String for every kind. Kind 0 goes to the list-edit handler, 1 to
        // the reload handler, and any other value to the setup handler.
        return when (kind) {
            0 -> RouteRuleActivity.RuleFragment.stringListEditChanged(
                fragment,
                key,
                value as String
            )
            1 -> RouteRuleActivity.RuleFragment.reloadItemChanged(
                fragment,
                key,
                value as String
            )
            else -> RouteRuleActivity.RuleFragment.setupItemChanged(
                fragment,
                key,
                value as String
            )
        }
    }
}
