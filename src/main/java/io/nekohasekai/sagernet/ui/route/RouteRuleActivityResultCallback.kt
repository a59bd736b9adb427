/*
 * Casts an activity result to a List and passes it to one of two static RouteRuleActivity
 * handlers. Kind 0 goes to the app-pick handler and any other value to the import handler.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.activity.result.ActivityResultCallback

// Activity result handler; [kind] selects which activity callback receives the list.
class RouteRuleActivityResultCallback(
    val activity: RouteRuleActivity,
    val kind: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        // A null or non-list result makes the cast throw before either handler runs.
        when (kind) {
            0 -> RouteRuleActivity.pickAppResult(
                activity,
                result as List<*>
            )
            else -> RouteRuleActivity.importAppResult(
                activity,
                result as List<*>
            )
        }
    }
}
