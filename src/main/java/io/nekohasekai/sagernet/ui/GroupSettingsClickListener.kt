package io.nekohasekai.sagernet.ui

import android.content.DialogInterface

// Dialog click listener forwarding to GroupSettingsActivity; classId picks the handler.
class GroupSettingsClickListener(val activity: GroupSettingsActivity, val classId: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Only classId 0 reaches onDialogClick0; any other value, not just 1, goes to
        // onDialogClick1.
        when (classId) {
            0 -> activity.onDialogClick0(di, i)
            else -> activity.onDialogClick1(di, i)
        }
    }
}
