/*
 * Writes a list's sorted entries as text to a Uri, one formatted entry per line, and returns
 * whether the export failed.
 */
package io.nekohasekai.sagernet.ui.scan

import android.net.Uri

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.scan.IpListParse

private suspend fun ResolverScanActivity.ScanModel.exportFailed(listId: Long, sorting: Pair<SortBy, Boolean>, uri: Uri): Boolean {
    try {
        val entries = allSorted(listId, sorting)

        // use closes the writer even when a write throws, and the exception then reaches the catch
        // below.
        openForWrite(uri).bufferedWriter().use { writer ->
            entries.forEach { entry ->
                writer.write(IpListParse.formatEntry(entry))
                writer.write("\n")
            }
        }
        // The result is true only on failure, so false means every line was written and the writer
        // was closed.
        return false
    } catch (e: Exception) {
        Logs.w(e)
        return true
    }
}
