/*
 * Forwards a dialog button press, with the dialog and the pressed button index, to one of two
 * static RouteRuleActivity handlers chosen by kind.
 */
package io.nekohasekai.sagernet.ui.route

import android.content.DialogInterface

// Dialog button handler; [kind] selects which activity callback receives the click.
class RouteRuleActivityDialogListener(
    val activity: RouteRuleActivity,
    val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            // Kind 0 goes to the back-press dialog handler; any other value, not just 1, reaches
            // the save handler.
            0 -> RouteRuleActivity.onBackPressedDialogClick(
                activity,
                dialog,
                which
            )
            else -> RouteRuleActivity.saveDialogClick(
                activity,
                dialog,
                which
            )
        }
    }
}
