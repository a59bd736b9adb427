package io.nekohasekai.sagernet.outbound

/** Creates an empty model for a stored protocol type. */
object OutboundFactory {

    /** Other names of the protocol types, as links and configs write them. */
    private val ALIASES = mapOf(
        "ss" to "shadowsocks",
        "socks5" to "socks",
        "socks4" to "socks",
        "socks4a" to "socks",
        "wg" to "wireguard",
        "hysteria2" to "hysteria",
        "hy2" to "hysteria",
        "openvpn" to "openvpn",
        "ovpn" to "openvpn",
        "anyconnect" to "openconnect",
        "ocserv" to "openconnect",
    )

    /** The stored type for a type name or alias, lowercased. */
    @JvmStatic
    fun canonicalType(type: String): String {
        val lower = type.trim().lowercase()
        return ALIASES[lower] ?: lower
    }

    /** A new model of [type]; an unknown type gives a model marked invalid. */
    @JvmStatic
    fun newByType(type: String): Outbound = when (canonicalType(type)) {
        else -> InvalidOutbound(type)
    }
}
