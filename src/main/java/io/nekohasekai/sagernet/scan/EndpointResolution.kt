package io.nekohasekai.sagernet.scan

import io.nekohasekai.sagernet.outbound.link.Hosts

/**
 * The normalized reachable target a scan actually probed for a configured endpoint.
 */
class EndpointResolution(
    /** The concrete address probed. */
    @JvmField val address: String = "",
    /** The target port, or 0 when there is none. */
    @JvmField val port: Int = 0,
    /** Where the target came from. Empty = unknown. */
    @JvmField val origin: String = "",
    /** Why no concrete target was found. Empty = no problem. */
    @JvmField val problem: String = "",
) {
    /** The address:port label (or the bare address when there is no port) for display. */
    fun displayTarget() = if (port > 0) Hosts.displayAddress(address, port) else address
}
