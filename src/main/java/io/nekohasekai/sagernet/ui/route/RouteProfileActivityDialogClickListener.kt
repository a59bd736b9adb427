package io.nekohasekai.sagernet.ui.route

import android.content.DialogInterface

internal class RouteProfileActivityDialogClickListener(
    private val activity: RouteProfileActivity,
    private val classId: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(di: android.content.DialogInterface?, i: Int) {
        // Any classId other than 0 goes to onDiscardChosen, so only 0 is special.
        when (classId) {
            0 -> RouteProfileActivity.onSaveChosen(activity, di, i)
            else -> RouteProfileActivity.onDiscardChosen(activity, di, i)
        }
    }
}
