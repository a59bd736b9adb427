/*
 * Dispatches a row click by classId to one of three static handlers. first and second are untyped
 * and cast in each branch, and the branches do not expect them in the same order.
 */
package io.nekohasekai.sagernet.ui.route

import android.view.View

internal class RouteProfileActivityRuleHolderClickListener(
    private val classId: Int,
    private val first: Any,
    private val second: Any,
) : View.OnClickListener {
    /**
     * Builds the rule-row case, storing the holder as first and the activity as second, as the
     * classId 1 branch expects.
     */
    constructor(activity: RouteProfileActivity, holder: RouteProfileActivity.RuleHolder) : this(1, holder, activity)

    override fun onClick(view: View) {
        when (classId) {
            0 -> RouteProfileActivity.RuleHolder.onRuleEnabledClick(first as RouteProfileActivity.RuleHolder, second as RouteProfileActivity, view)
            1 -> RouteProfileActivity.RuleHolder.onRuleRowClick(first as RouteProfileActivity.RuleHolder, second as RouteProfileActivity, view)
            else -> io.nekohasekai.sagernet.ui.route.RuleSetPickerActivity.RowHolder.onRowClick(first as io.nekohasekai.sagernet.ui.route.RuleSetPickerActivity, second as io.nekohasekai.sagernet.ui.route.RuleSetPickerActivity.RowHolder, view)
        }
    }
}
