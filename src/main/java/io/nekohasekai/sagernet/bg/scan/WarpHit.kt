/*
 * Pairs a scanned IP list entry with an optional node string.
 */
package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.scan.IpListEntry

data class WarpHit(val entry: IpListEntry, val node: String = "")
