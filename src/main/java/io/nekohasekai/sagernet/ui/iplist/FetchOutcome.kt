/*
 * Fetches IP list entries from a source and reports any failure as an import outcome.
 */
package io.nekohasekai.sagernet.ui.iplist

import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.scan.IpList
import io.nekohasekai.sagernet.scan.IpListUpdater

internal fun fetchOutcome(sourceKind: IpList.SourceKind, source: String): IpListUpdater.ImportOutcome =
            try {
                // Any Exception thrown here becomes an outcome holding its readable message.
                IpListUpdater.fetchEntries(sourceKind, source)
            } catch (e: Exception) {
                IpListUpdater.ImportOutcome(e.readableMessage)
            }
