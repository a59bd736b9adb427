package io.nekohasekai.sagernet.ui

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

// Activity-result callback forwarding to GroupSettingsActivity; classId picks the handler.
class GroupSettingsResultCallback(val activity: GroupSettingsActivity, val classId: Int) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // Only classId 0 reaches onResult0; every other value, not just 1, goes to onResult1.
        when (classId) {
            0 -> activity.onResult0(result)
            else -> activity.onResult1(result)
        }
    }
}
