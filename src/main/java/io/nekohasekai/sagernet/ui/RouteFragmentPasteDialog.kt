/*
 * Parses text from the paste dialog and applies it. Input that cannot be parsed leaves the dialog
 * open and shows the fatal parse error. Otherwise the dialog closes, any DNS note and warnings are
 * shown together, and the import is applied straight after.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.route.RouteImports

internal suspend fun RouteFragment.pasteFromDialog(
    text: String,
    activity: AppCompatActivity,
    dialog: AlertDialog
) {
    val result = RouteImports.parse(text)
    val imported = result.profile
    if (imported == null) {
        RouteImports.showMessage(
            activity,
            R.string.route_import_invalid_title,
            getString(R.string.route_import_invalid, result.fatal)
        )
        return
    }
    dialog.dismiss()
    val dnsNote = RouteImports.dnsNote(activity, imported)
    // An empty warnings join becomes null so listOfNotNull drops it, and notes end up separated by
    // a blank line.
    val notes = listOfNotNull(dnsNote, result.warnings.joinToString("\n").ifEmpty { null })
    if (notes.isNotEmpty()) {
        RouteImports.showMessage(
            activity,
            R.string.route_import_warnings_title,
            notes.joinToString("\n\n")
        )
    }
    applyImported(imported, result.legacyArray)
}
