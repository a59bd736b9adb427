/*
 * Waits debounceMs, then builds the typing preview (last flag false) on a background dispatcher
 * and passes it, with the fallback text and input layout, to showAddDialogFeedback.
 */
package io.nekohasekai.sagernet.ui.iplist

import com.google.android.material.textfield.TextInputLayout
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Debounced live preview for the add dialog.
internal suspend fun scheduleFeedbackSuspend(
    debounceMs: Long,
    activity: IpListEditActivity,
    text: String,
    keys: HashSet<String>,
    fallback: String,
    addLayout: TextInputLayout,
) {
    // If the job is cancelled during this delay, no preview is computed or shown.
    delay(debounceMs)
    val preview = withContext(Dispatchers.Default) { schedulePreviewSuspend(activity, text, keys) }
    showAddDialogFeedback(fallback, activity, addLayout, preview)
}
