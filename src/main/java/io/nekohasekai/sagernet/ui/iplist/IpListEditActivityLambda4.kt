/*
 * A single dialog button listener that forwards the click to a positive or a negative handler.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.content.DialogInterface

internal class IpListEditActivityLambda4(
    private val activity: IpListEditActivity,
    private val classId: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // A classId of 0 means positive, and any other value means negative.
        when (classId) {
            0 -> activity.handleDialogPositive(di, i)
            else -> activity.handleDialogNegative(di, i)
        }
    }
}
