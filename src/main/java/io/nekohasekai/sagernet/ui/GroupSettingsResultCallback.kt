package io.nekohasekai.sagernet.ui

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

// Activity-result callback forwarding to GroupSettingsActivity; classId picks the handler.
class GroupSettingsResultCallback(val activity: GroupSettingsActivity, val classId: Int) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        // Only classId 0 reaches onFrontProxyPicked; every other value, not just 1, goes to
        // onLandingProxyPicked.
        when (classId) {
            0 -> activity.onFrontProxyPicked(result)
            else -> activity.onLandingProxyPicked(result)
        }
    }
}
