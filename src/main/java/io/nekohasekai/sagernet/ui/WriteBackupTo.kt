/*
 * Writes the selected backup data to a content URI through app.contentResolver.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import io.nekohasekai.sagernet.database.backup.BackupExport
import io.nekohasekai.sagernet.ktx.app

internal fun writeBackupTo(uri: Uri, selection: BackupExport.Selection) {
    val stream = app.contentResolver.openOutputStream(uri) ?: error("cannot write $uri")
    // use closes the stream even if write throws.
    stream.use {
        BackupExport.write(selection, it)
    }
}
