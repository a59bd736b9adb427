/*
 * Routes a dialog button press to one of two static handlers, casting the untyped payload and
 * extra to the types that handler expects.
 */
package io.nekohasekai.sagernet.ui.route

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import io.nekohasekai.sagernet.route.RouteProfile

// Dialog button handler carrying two extra values whose types depend on [kind].
class RouteRuleActivityConfirmListener(
    val activity: AppCompatActivity,
    val payload: Any,
    val extra: Any,
    val kind: Int,
) : DialogInterface.OnClickListener {
    /**
     * The suppression covers the cast of extra to a function type, whose parameter types are
     * erased and cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            // Kind 0 needs activity to be a RouteRuleActivity, payload a List and extra a
            // BooleanArray; every other kind needs payload to be a RouteProfile and extra a
            // no-argument function.
            0 -> RouteRuleActivity.checkDnsDialogClick(
                activity as RouteRuleActivity,
                payload as List<*>,
                extra as BooleanArray,
                dialog,
                which
            )
            else -> RouteImports.importLinkDialogClick(
                activity,
                payload as RouteProfile,
                extra as () -> Unit,
                dialog,
                which
            )
        }
    }
}
