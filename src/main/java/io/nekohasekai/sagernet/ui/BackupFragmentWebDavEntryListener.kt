package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import io.nekohasekai.sagernet.database.backup.WebDavBackup

// Shared dialog button listener for a WebDAV entry: classId selects the action.
class BackupFragmentWebDavEntryListener(
    val fragment: BackupFragment,
    val backup: WebDavBackup,
    val entry: WebDavBackup.Entry,
    val classId: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The same backup and entry are used for every action. Any classId other than 0 or 1 runs
        // onCancelWebDav.
        when (classId) {
            0 -> BackupFragment.onRestoreWebDav(fragment, backup, entry, dialog, which)
            1 -> BackupFragment.onDeleteWebDav(fragment, backup, entry, dialog, which)
            else -> BackupFragment.onCancelWebDav(fragment, backup, entry, dialog, which)
        }
    }
}
