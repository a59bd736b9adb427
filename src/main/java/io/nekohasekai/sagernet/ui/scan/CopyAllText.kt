/*
 * Joins the entries into one text, with one formatEntry line per entry and no newline after the
 * last line.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListParse

private suspend fun copyAllText(entries: List<IpListEntry>): String {
    return entries.joinToString("\n") { IpListParse.formatEntry(it) }
}
