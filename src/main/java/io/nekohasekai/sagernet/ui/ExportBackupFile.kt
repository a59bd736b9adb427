package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.backup.BackupExport
import io.nekohasekai.sagernet.ktx.app
import java.io.File

/**
 * Exports the current [selection] to a new file under `cacheDir/backup/`.
 *
 * Files in that directory older than 10 minutes are deleted on every call. If writing fails,
 * the partial file is deleted and the error is rethrown.
 */
fun exportBackupFile(selection: BackupExport.Selection): File {
    val dir = File(app.cacheDir, "backup").apply { mkdirs() }
    // 600_000 ms is 10 minutes.
    val cutoff = System.currentTimeMillis() - 600_000L
    // listFiles() returns null if the directory cannot be listed, and pruning is then skipped.
    dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }

    val file = File(dir, BackupFragment.fileName())
    try {
        file.outputStream().use { BackupExport.write(selection, it) }
    } catch (e: Exception) {
        file.delete()
        throw e
    }
    return file
}
