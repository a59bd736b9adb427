package io.nekohasekai.sagernet.outbound.config

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.types.WireGuard
import io.nekohasekai.sagernet.outbound.types.WireGuardChecks
import io.nekohasekai.sagernet.ui.warp.WarpClient

/** The WARP exit [ExitHop] wraps: a WireGuard outbound from the identity Settings → Exit through → Generate stored. */
object WarpHop {

    /** Whether no identity is stored yet (the exit needs its private key and the peer's key). */
    @JvmStatic
    fun missing(@Suppress("UNUSED_PARAMETER") gs: GeneratorSettings): Boolean = !WarpClient.isGenerated()

    /** The WARP outbound, or null while [missing]. */
    @JvmStatic
    fun outbound(gs: GeneratorSettings): Outbound? {
        if (missing(gs)) return null
        return WireGuard().apply {
            name = ExitHop.name(gs)
            private_key = DataStore.warpPrivateKey.trim()
            peer.public_key = DataStore.warpPeerPublicKey.trim()
            local_address = listOf(DataStore.warpIpv4.trim() to 32, DataStore.warpIpv6.trim() to 128)
                .filter { it.first.isNotEmpty() }
                .map { (address, bits) -> if ('/' in address) address else "$address/$bits" }
                .toMutableList()
            // host:port, with brackets around an IPv6 host.
            val endpoint = DataStore.warpEndpoint.trim()
            server = endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
            serverPort = endpoint.substringAfterLast(':').toIntOrNull() ?: 0
            WireGuardChecks.wireguardReserved(DataStore.warpReserved, peer.reserved)
        }
    }
}
