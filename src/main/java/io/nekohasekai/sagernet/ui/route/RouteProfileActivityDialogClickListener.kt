package io.nekohasekai.sagernet.ui.route

import android.content.DialogInterface

internal class RouteProfileActivityDialogClickListener(
    private val activity: RouteProfileActivity,
    private val classId: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(di: android.content.DialogInterface?, i: Int) {
        // Any classId other than 0 goes to onDialogClick1, so only 0 is special.
        when (classId) {
            0 -> RouteProfileActivity.onDialogClick0(activity, di, i)
            else -> RouteProfileActivity.onDialogClick1(activity, di, i)
        }
    }
}
