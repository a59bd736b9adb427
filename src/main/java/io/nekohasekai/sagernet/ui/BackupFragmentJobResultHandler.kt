package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.backup.BackupRestore
import io.nekohasekai.sagernet.database.backup.WebDavBackup
import java.io.File

// Shared callback: classId selects which BackupFragment handler receives the value.
class BackupFragmentJobResultHandler(
    val fragment: BackupFragment,
    val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        // Any classId other than 0 to 4 goes to snackbarIfAdded, so the value must then be an Int. A
        // value of the wrong type throws ClassCastException.
        return when (classId) {
            0 -> BackupFragment.shareBackupFile(fragment, value as File)
            1 -> BackupFragment.onWebDavEntrySelected(fragment, value as Int)
            2 -> BackupFragment.onLoadedBackup(fragment, value as BackupRestore.Loaded)
            3 -> BackupFragment.onWebDavUploaded(fragment, value as WebDavBackup.Upload)
            4 -> BackupFragment.alertIfAdded(fragment, value as String)
            else -> BackupFragment.snackbarIfAdded(fragment, value as Int)
        }
    }
}
