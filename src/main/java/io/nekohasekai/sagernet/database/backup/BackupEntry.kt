package io.nekohasekai.sagernet.database.backup

import android.net.Uri

/** A backup file handed to the app (e.g. opened from another app), waiting for the Tools page. */
object BackupEntry {

    @Volatile
    var pending: Uri? = null

    fun takePending(): Uri? = pending.also { pending = null }
}
