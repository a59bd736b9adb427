/*
 * Turns a protocol name from a link, a config or storage into an empty model of the matching
 * protocol. canonicalType first normalizes the name and resolves its aliases, and newByType then
 * picks the model class by that canonical name. Several aliases can lead to one model: "hy2",
 * "hysteria2" and "hysteria" all give a Hysteria, and "socks4", "socks4a" and "socks5" all give a
 * Socks. The model comes back blank, and the caller fills it, for example through parseFromLink or
 * parseFromJson.
 */
package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.outbound.types.AnyTls
import io.nekohasekai.sagernet.outbound.types.AutoSelector
import io.nekohasekai.sagernet.outbound.types.Custom
import io.nekohasekai.sagernet.outbound.types.Direct
import io.nekohasekai.sagernet.outbound.types.Dnstt
import io.nekohasekai.sagernet.outbound.types.Http
import io.nekohasekai.sagernet.outbound.types.Hysteria
import io.nekohasekai.sagernet.outbound.types.Masque
import io.nekohasekai.sagernet.outbound.types.MasterDns
import io.nekohasekai.sagernet.outbound.types.Mieru
import io.nekohasekai.sagernet.outbound.types.Naive
import io.nekohasekai.sagernet.outbound.types.OpenConnect
import io.nekohasekai.sagernet.outbound.types.OpenVpn
import io.nekohasekai.sagernet.outbound.types.Shadowsocks
import io.nekohasekai.sagernet.outbound.types.ShadowTls
import io.nekohasekai.sagernet.outbound.types.Snell
import io.nekohasekai.sagernet.outbound.types.Socks
import io.nekohasekai.sagernet.outbound.types.Ssh
import io.nekohasekai.sagernet.outbound.types.Trojan
import io.nekohasekai.sagernet.outbound.types.TrustTunnel
import io.nekohasekai.sagernet.outbound.types.Tuic
import io.nekohasekai.sagernet.outbound.types.Vless
import io.nekohasekai.sagernet.outbound.types.Vmess
import io.nekohasekai.sagernet.outbound.types.WireGuard
import io.nekohasekai.sagernet.outbound.types.XrayVless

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
        "shadow-tls" to "shadowtls",
        "hy2" to "hysteria",
        "ovpn" to "openvpn",
        "anyconnect" to "openconnect",
        "ocserv" to "openconnect",
    )

    /** The stored type for a type name or alias, lowercased. */
    @JvmStatic
    fun canonicalType(type: String): String {
        // Trimming and lowercasing come before the lookup because every ALIASES key is lowercase,
        // so " HY2 " becomes "hy2".
        val lower = type.trim().lowercase()
        // Only one lookup is made, so an alias must point straight at a canonical name. A name
        // that is not an alias passes through lowercased, so "VMess" becomes "vmess".
        return ALIASES[lower] ?: lower
    }

    /** A new model of [type]; an unknown type gives a model marked invalid. */
    @JvmStatic
    fun newByType(type: String): Outbound = when (canonicalType(type)) {
        "shadowsocks" -> Shadowsocks()
        "vmess" -> Vmess()
        "vless" -> Vless()
        "xrayvless" -> XrayVless()
        "trojan" -> Trojan()
        "anytls" -> AnyTls()
        "socks" -> Socks()
        "http" -> Http()
        "naive" -> Naive()
        "trusttunnel" -> TrustTunnel()
        "shadowtls" -> ShadowTls()
        "snell" -> Snell()
        "mieru" -> Mieru()
        "masque" -> Masque()
        "ssh" -> Ssh()
        "tuic" -> Tuic()
        "hysteria" -> Hysteria()
        "wireguard" -> WireGuard()
        "openvpn" -> OpenVpn()
        "openconnect" -> OpenConnect()
        "dnstt" -> Dnstt()
        "masterdns" -> MasterDns()
        "custom" -> Custom()
        "autoselector" -> AutoSelector()
        "direct" -> Direct()
        else -> InvalidOutbound(type)
    }
}
