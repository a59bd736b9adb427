package io.nekohasekai.sagernet.ui

import androidx.lifecycle.lifecycleScope

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.group.SubscriptionScheduler
import io.nekohasekai.sagernet.ktx.confirmAction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks for confirmation before removing the group, appending the hop warning for its members
 * to the message, then removes the group when confirmed.
 */
suspend fun GroupSettingsActivity.confirmRemove(name: String) {
    // The member lookup and warning run on the IO dispatcher before the dialog is shown.
    val hopWarning = withContext(Dispatchers.IO) {
        GroupRepo.hopWarning(ProfileManager.memberIds(editingId), editingId)
    }
    confirmAction(
        context = this,
        title = getString(R.string.confirm_remove_group),
        message = "$name$hopWarning",
        positiveRes = R.string.delete,
        onConfirm = {
            removeGroup()
        },
    )
}

/**
 * Deletes the group, reschedules subscription updates and finishes the activity.
 */
private fun GroupSettingsActivity.removeGroup() {
    lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            // The delete finishes on IO before scheduling runs.
            GroupRepo.delete(editingId)
        }
        SubscriptionScheduler.schedule()
        // The screen closes only after the delete and rescheduling have both completed.
        finish()
    }
}
