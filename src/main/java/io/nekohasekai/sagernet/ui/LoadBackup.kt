/*
 * Opens a content URI through app.contentResolver and parses it with BackupRestore.load.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import io.nekohasekai.sagernet.database.backup.BackupRestore
import io.nekohasekai.sagernet.ktx.app

internal fun loadBackup(uri: Uri): BackupRestore.Loaded {
    val stream = app.contentResolver.openInputStream(uri)
    if (stream != null) {
        val loaded = stream.use { BackupRestore.load(it) }
        if (loaded != null) {
            return loaded
        }
    }
    // A null stream or a null load result throws IllegalStateException here.
    error("cannot read $uri")
}
