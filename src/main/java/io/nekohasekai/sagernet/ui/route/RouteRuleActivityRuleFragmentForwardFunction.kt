package io.nekohasekai.sagernet.ui.route

// String callback that hands the value on together with another string callback.
class RouteRuleActivityRuleFragmentForwardFunction(
    val callback: RouteRuleActivityRuleFragmentStringFunction,
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // Both branches pass the wrapped callback along; kind 0 uses dispatchValue, any other kind
        // dispatchLines.
        return when (kind) {
            0 -> RouteRuleActivity.RuleFragment.dispatchValue(
                callback,
                value as String
            )
            else -> RouteRuleActivity.RuleFragment.dispatchLines(
                callback,
                value as String
            )
        }
    }
}
