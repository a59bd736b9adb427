/*
 * Adapts one DialogInterface.OnClickListener type to four dialog handlers in BackupFragment,
 * RouteFragmentImportFromClipboard2, GroupSettingsActivity.GroupPreferenceFragment and
 * PackageNameInput, forwarding three captured values plus the dialog and the pressed button index.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import io.nekohasekai.sagernet.database.backup.WebDavBackup
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteShare

// Shared dialog button listener: classId selects the handler and how the captured values are read.
class BackupFragmentExternalSyntheticLambda10(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : DialogInterface.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The meaning of first, second and third depends entirely on classId; a mismatch throws
        // ClassCastException when the button is pressed, not when the listener is built.
        when (classId) {
            0 -> BackupFragment.onWebDavDialogClick(first as BackupFragment, second as WebDavBackup, third as List<WebDavBackup.Entry>, dialog, which)
            1 -> RouteFragmentImportFromClipboard2.onImport(first as RouteFragment, second as RouteProfile, third as RouteShare.Imported, dialog, which)
            2 -> GroupSettingsActivity.GroupPreferenceFragment.onGroupDialog(first as GroupSettingsActivity.GroupPreferenceFragment, second as String, third as ArrayList<*>, dialog, which)
            else -> PackageNameInput.onInputConfirm(first as EditText, second as Context, third as Function1<*, *>, dialog, which)
        }
    }
}
