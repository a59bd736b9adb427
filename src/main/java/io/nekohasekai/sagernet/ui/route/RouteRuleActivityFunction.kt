/*
 * Puts five unrelated single-argument callbacks behind one function type. Each call casts target
 * and the argument according to kind, calls the matching static handler and returns its result
 * unchanged.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.activity.OnBackPressedCallback
import io.nekohasekai.sagernet.aidl.ICoreService
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.route.RouteDns

// Single-argument callback; [kind] decides how [target] and the argument are interpreted.
class RouteRuleActivityFunction(
    val kind: Int,
    val target: Any,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // Kinds 0 and 3 and every value outside 0 to 3 are back-press handlers for three
            // different activities, each taking the activity as target and an
            // OnBackPressedCallback.
            0 -> RouteRuleActivity.handleBackPressed(
                target as RouteRuleActivity,
                value as OnBackPressedCallback
            )
            // Kind 1 expects target to be a String and the argument a RouteDns.
            1 -> RouteProfileActivity.DnsHolder.onTestClickResult(
                target as String,
                value as RouteDns
            )
            // Kind 2 expects target to be a JsonObject and the argument an ICoreService, and
            // passes the tester's return value back to the caller.
            2 -> RouteTesterActivity.TesterModel.testWithService(
                target as JsonObject,
                value as ICoreService
            )
            3 -> RouteProfileActivity.handleBackPressed(
                target as RouteProfileActivity,
                value as OnBackPressedCallback
            )
            else -> RuleSetPickerActivity.handleBackPressed(
                target as RuleSetPickerActivity,
                value as OnBackPressedCallback
            )
        }
    }
}
