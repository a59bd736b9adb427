/*
 * Builds the full preview of the typed text on a background dispatcher, then either commits the
 * new entries or asks for confirmation with the rejected count and sample values. A single commit
 * closure serves both paths: it cancels any pending feedback job, passes preview.fresh to the
 * model and dismisses the dialog.
 */
package io.nekohasekai.sagernet.ui.iplist

import android.view.View
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.confirmAction
import java.util.HashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// Adds the entries right away when nothing was rejected; otherwise the user
// has to confirm first.
internal suspend fun addDialogFeedbackSuspend(
    button: View,
    activity: IpListEditActivity,
    text: String,
    keys: HashSet<String>,
    feedback: Ref.ObjectRef<Job?>,
    dialog: AlertDialog,
) {
    val preview = withContext(Dispatchers.Default) { addPreviewSuspend(activity, text, keys) }
    // The button is re-enabled before the null check below, so a failed parse still leaves the
    // dialog open and lets the user retry.
    button.isEnabled = true
    val parsed = preview.parsed ?: return
    val commit = {
        feedback.element?.cancel()
        activity.model.addEntries(preview.fresh)
        dialog.dismiss()
    }
    if (parsed.rejected == 0) {
        commit()
    } else {
        val message = buildString {
            append(activity.quantity(R.plurals.iplist_dropped, parsed.rejected))
            if (parsed.samples.isNotEmpty()) {
                append("\n").append(
                    activity.getString(
                        R.string.iplist_for_example,
                        parsed.samples.joinToString(", "),
                    )
                )
            }
        }
        activity.confirmAction(
            activity.getString(R.string.iplist_add_entries),
            message,
            R.string.iplist_add,
        ) { commit() }
    }
}
