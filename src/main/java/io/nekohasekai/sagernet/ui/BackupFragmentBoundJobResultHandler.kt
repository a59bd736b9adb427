/*
 * Passes a result value, plus a value captured when the callback is built, to one of three
 * BackupFragment handlers: WebDAV listing, backup saved, or WebDAV backup downloaded.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.backup.BackupExport
import io.nekohasekai.sagernet.database.backup.BackupRestore
import io.nekohasekai.sagernet.database.backup.WebDavBackup

// Shared callback: classId selects the handler and the type of the captured value.
class BackupFragmentBoundJobResultHandler(
    val fragment: BackupFragment,
    val captured: Any?,
    val classId: Int,
) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        return when (classId) {
            // This cast checks only that value is a List; its element type is erased and not
            // checked here.
            0 -> BackupFragment.onWebDavList(fragment, captured as WebDavBackup, value as List<WebDavBackup.Entry>)
            1 -> BackupFragment.onBackupSaved(fragment, captured as BackupExport.Selection, value as Unit)
            else -> BackupFragment.onWebDavBackupDownloaded(fragment, captured as WebDavBackup.Entry, value as BackupRestore.Loaded)
        }
    }
}
