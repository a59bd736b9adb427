package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.backup.BackupExport
import io.nekohasekai.sagernet.database.backup.ThrBackup
import io.nekohasekai.sagernet.database.backup.WebDavBackup
import io.nekohasekai.sagernet.ktx.app
import java.io.File

/**
 * Writes [selection] to a temporary file in the cache directory and uploads it to WebDAV
 * with the selected parts. The temporary file is always deleted afterwards.
 */
fun uploadThrBackup(selection: BackupExport.Selection, dav: WebDavBackup): WebDavBackup.Upload {
    val temp = File(app.cacheDir, "thrupload-${System.currentTimeMillis()}.thrbackup")
    try {
        temp.outputStream().use {
            BackupExport.write(selection, it)
        }
        // The upload parts mirror the flags of the exported selection.
        val parts = ThrBackup.Parts(
            selection.profiles, selection.routes, selection.settings,
            ipLists = selection.ipLists,
        )
        // The upload stays inside try so the temp file is removed whether it returns or throws.
        return dav.upload(temp, parts)
    } finally {
        temp.delete()
    }
}
