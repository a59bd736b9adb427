package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/** A dialog with [message] and an OK button; the caller shows it. */
fun alert(context: Context, message: CharSequence): AlertDialog =
    MaterialAlertDialogBuilder(context)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create()

/** Shows the dialog unless its window is already gone (e.g. the activity finished). */
fun AlertDialog.tryToShow() {
    try {
        show()
    } catch (e: WindowManager.BadTokenException) {
        Logs.w(e)
    }
}

/**
 * Asks before an action: [title], [message], a [positiveRes] button that runs [onConfirm] and a
 * cancel button. [onConfirm] runs in the context's lifecycle scope when it has one.
 */
@JvmName("confirmActionOf")
fun confirmAction(
    context: Context,
    title: CharSequence,
    message: CharSequence,
    @StringRes positiveRes: Int,
    onConfirm: suspend () -> Unit,
) {
    MaterialAlertDialogBuilder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveRes) { _, _ ->
            if (context is LifecycleOwner) {
                context.lifecycleScope.launch { onConfirm() }
            } else {
                runOnMainDispatcher { onConfirm() }
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .create()
        .tryToShow()
}

fun Context.confirmAction(
    title: CharSequence,
    summary: CharSequence,
    @StringRes action: Int,
    block: suspend () -> Unit,
) = confirmAction(this, title, summary, action, block)

/** Adds the dialog even after the state was saved, where show() would throw. */
fun DialogFragment.showAllowingStateLoss(manager: FragmentManager, tag: String? = null) {
    manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
}

@JvmName("showDialogAllowingStateLoss")
fun showAllowingStateLoss(dialog: DialogFragment, manager: FragmentManager) =
    dialog.showAllowingStateLoss(manager)
