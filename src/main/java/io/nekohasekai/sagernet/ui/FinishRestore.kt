/*
 * Completes a restore: a success goes to restored, and a failure is logged and shown in an alert.
 */
package io.nekohasekai.sagernet.ui

import androidx.fragment.app.FragmentActivity
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs

// Clears the busy state and progress dialog, then reports the restore result.
internal fun finishRestore(fragment: BackupFragment, activity: FragmentActivity, result: Result<List<*>>) {
    // This reset runs before either branch, so busy and progress are cleared whether the restore
    // succeeded or failed.
    fragment.busy = false
    fragment.progress?.dismiss()
    fragment.progress = null
    result.onSuccess {
        fragment.restored(activity, it)
    }
    val exception = result.exceptionOrNull()
    if (exception != null) {
        Logs.w(exception)
        fragment.alert(activity.getString(R.string.backup_restore_failed, fragment.describe(exception)))
    }
}
