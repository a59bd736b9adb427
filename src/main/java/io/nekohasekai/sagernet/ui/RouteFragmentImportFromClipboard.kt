/*
 * Parses clipboard text as a route import and asks the user to confirm it. When parsing yields no
 * profile, it falls back to the paste dialog. Otherwise the message names the profile, or uses a
 * generic rules text for a legacy array, and appends the DNS note and parser warnings. Yes applies
 * the import and No reopens the paste dialog.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.route.RouteImports

internal suspend fun RouteFragment.importFromClipboard(clip: String, activity: AppCompatActivity) {
    val result = RouteImports.parse(clip)
    val imported = result.profile
    if (imported == null) {
        pasteDialog()
        return
    }
    // The same flag picks the message and is passed on to applyImported.
    val isLegacyArray = result.legacyArray
    val message = if (isLegacyArray) {
        getString(R.string.route_import_clipboard_rules)
    } else {
        getString(R.string.route_import_clipboard_profile, RouteImports.nameOf(activity, imported))
    }
    MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.route_import_clipboard_title)
        .setMessage(
            RouteImports.withNotes(
                activity,
                RouteImports.withDnsNote(activity, message, imported),
                result.warnings
            )
        )
        .setPositiveButton(R.string.yes) { _, _ ->
            applyImported(imported, isLegacyArray)
        }
        .setNegativeButton(R.string.no) { _, _ ->
            pasteDialog()
        }
        .show()
}
