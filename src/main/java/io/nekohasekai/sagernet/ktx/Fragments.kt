package io.nekohasekai.sagernet.ktx

import android.content.ActivityNotFoundException
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.ThemedActivity

/** A long snackbar from the hosting activity (or on the fragment's window); the caller shows it. */
fun Fragment.snackbar(text: CharSequence): Snackbar {
    (activity as? ThemedActivity)?.let { return it.snackbar(text) }
    val anchor = activity?.findViewById<View>(android.R.id.content) ?: requireView()
    return Snackbar.make(anchor, text, Snackbar.LENGTH_LONG)
}

fun Fragment.snackbar(@StringRes textId: Int): Snackbar = snackbar(getText(textId))

@JvmName("snackbarOf")
fun snackbar(fragment: Fragment, text: CharSequence): Snackbar = fragment.snackbar(text)

@JvmName("snackbarOf")
fun snackbar(fragment: Fragment, @StringRes textId: Int): Snackbar = fragment.snackbar(textId)

/** Shows [text] only while the fragment is still attached to a window. */
fun safeSnackbar(fragment: Fragment, text: CharSequence) {
    if (!fragment.isAdded || fragment.view == null) return
    fragment.snackbar(text).show()
}

/** Opens the system file picker; without one, the reason is logged. */
fun <I> startFilesForResult(launcher: ActivityResultLauncher<I>, input: I) {
    try {
        launcher.launch(input)
    } catch (e: ActivityNotFoundException) {
        Logs.w(e)
    }
}

@JvmName("startFilesForResultOf")
fun <I> startFilesForResult(fragment: Fragment, launcher: ActivityResultLauncher<I>, input: I) {
    try {
        launcher.launch(input)
    } catch (e: ActivityNotFoundException) {
        Logs.w(e)
        safeSnackbar(fragment, e.readableMessage)
    }
}

/** After a setting the running service reads changed: offers to restart the service. */
fun Fragment.needReload() {
    if (!DataStore.serviceState.canStop || !isAdded || view == null) return
    snackbar(R.string.need_reload).setAction(R.string.apply) { SagerNet.reloadService() }.show()
}

@JvmName("needReloadOf")
fun needReload(fragment: Fragment) = fragment.needReload()
