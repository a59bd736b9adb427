package io.nekohasekai.sagernet.ui.iplist

import android.net.Uri
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.scan.IpListParse
import io.nekohasekai.sagernet.scan.IpListsRepo

/** Writes a list's entries into `uri`, one per line. Returns the entry count, or -1 on failure. */
internal suspend fun IpListsActivity.writeEntries(id: Long, uri: Uri) = try {
    val entries = IpListsRepo.getEntries(id)
    // The 20 characters per entry only presize the builder. Longer entries just grow it.
    val body = StringBuilder(entries.size * 20).apply {
        entries.forEach { append(IpListParse.formatEntry(it)).append('\n') }
    }.toString()
    openForWrite(uri).use { it.write(body.toByteArray(Charsets.UTF_8)) }
    entries.size
} catch (e: Exception) {
    Logs.w(e)
    -1
}
