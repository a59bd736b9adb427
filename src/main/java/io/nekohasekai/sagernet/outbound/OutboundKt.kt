@file:JvmName("OutboundKt")

package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.outbound.link.Hosts

/** The packet encoding choices; empty means the default encoding. */
val vPacketEncoding = listOf("", "packetaddr", "xudp")

/** The display label for each transport; plain TCP has no label. */
fun displayTransportName(transport: String): String {
    // An unlisted transport is shown uppercased, so "h2" becomes "H2".
    return when (transport) {
        "tcp", "raw", "" -> ""
        "ws" -> "WebSocket"
        "grpc" -> "gRPC"
        "httpupgrade" -> "HTTPUpgrade"
        "xhttp" -> "XHTTP"
        "quic" -> "QUIC"
        "http" -> "HTTP"
        else -> transport.uppercase()
    }
}

/**
 * Reclassify a dangerous non-public server-leg warning as a "Private" [SecurityLevel.Secure] entry
 * when the server is on a private address.
 */
fun withPrivateServer(info: SecurityInfo, host: String): SecurityInfo {
    // Only a dangerous warning whose leg is not public and whose host is private becomes Secure;
    // anything else comes back unchanged.
    return if (info.isDangerous && !info.publicLeg && Hosts.isPrivateHost(host)) {
        info.copy(label = "Private", level = SecurityLevel.Secure, compromised = false)
    } else {
        info
    }
}
