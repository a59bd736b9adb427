package io.nekohasekai.sagernet.ui

import android.content.DialogInterface

// Dialog click listener forwarding to GroupSettingsActivity; classId picks the handler.
class GroupSettingsClickListener(val activity: GroupSettingsActivity, val classId: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Only classId 0 reaches onSaveChosen; any other value, not just 1, goes to
        // onDiscardChosen.
        when (classId) {
            0 -> activity.onSaveChosen(di, i)
            else -> activity.onDiscardChosen(di, i)
        }
    }
}
