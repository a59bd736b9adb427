package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.common.ClashWsOptions
import io.nekohasekai.sagernet.outbound.common.Tls
import io.nekohasekai.sagernet.outbound.common.Transport
import io.nekohasekai.sagernet.outbound.common.importRealityPublicKey
import io.nekohasekai.sagernet.outbound.common.importTlsFingerprint
import io.nekohasekai.sagernet.outbound.common.isClashNoFingerprint
import io.nekohasekai.sagernet.outbound.common.singBoxTransportType
import io.nekohasekai.sagernet.outbound.displayTransportName
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkQuery
import io.nekohasekai.sagernet.outbound.link.ParsedLink

/*
 * The URL form the sing-box protocols share: scheme://user@host:port?query#name, with the TLS
 * and transport settings in the query (security, sni, alpn, fp, pbk, sid, insecure; type, host,
 * path, serviceName).
 */

/** Reads server, port and name of a parsed link into [out]; false when the link is not valid. */
internal fun readLinkEndpoint(url: ParsedLink, out: Outbound): Boolean {
    if (!url.isValid || url.host.isEmpty()) return false
    out.server = url.host
    out.serverPort = if (url.port > 0) url.port else 443
    out.name = url.fragment
    return true
}

/** Reads the TLS settings of a link query; [defaultOn] for protocols that are TLS unless told. */
internal fun readLinkTls(q: LinkQuery, tls: Tls, defaultOn: Boolean) {
    val security = q.value("security").lowercase()
    tls.enabled = if (security.isEmpty()) defaultOn else security == "tls" || security == "reality" || security == "xtls"
    if (q.has("sni")) tls.server_name = q.value("sni")
    else if (q.has("peer")) tls.server_name = q.value("peer")
    if (q.has("alpn")) tls.alpn = q.value("alpn").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    val insecure = q.lookup("allowInsecure") ?: q.lookup("insecure")
    if (insecure != null) tls.insecure = insecure == "1" || insecure.equals("true", true)
    if (q.has("fp")) {
        tls.utls.fingerPrint = q.value("fp")
        tls.utls.enabled = tls.utls.fingerPrint.isNotEmpty()
    }
    if (security == "reality") {
        tls.reality.enabled = true
        tls.reality.public_key = q.value("pbk")
        tls.reality.short_id = q.value("sid")
    }
}

/** Reads the V2Ray transport of a link query; "tcp" and "" leave none. */
internal fun readLinkTransport(q: LinkQuery, transport: Transport) {
    val type = singBoxTransportType(q.value("type"))
    transport.type = if (type == "tcp" || type == "raw" || type == "none") "" else if (type == "h2") "http" else type
    if (q.has("host")) transport.host = q.value("host")
    if (q.has("path")) transport.path = q.valueFully("path")
    if (q.has("serviceName")) transport.service_name = q.value("serviceName")
    if (transport.type == "grpc" && transport.service_name.isEmpty()) transport.service_name = transport.path
}

/** The query items of [tls] for a link. */
internal fun linkTlsQuery(tls: Tls, query: MutableList<Pair<String, String>>) {
    if (!tls.enabled) return
    query += "security" to if (tls.reality.enabled) "reality" else "tls"
    if (tls.server_name.isNotEmpty()) query += "sni" to tls.server_name
    if (tls.alpn.isNotEmpty()) query += "alpn" to tls.alpn.joinToString(",")
    if (tls.insecure) query += "allowInsecure" to "1"
    if (tls.utls.fingerPrint.isNotEmpty()) query += "fp" to tls.utls.fingerPrint
    if (tls.reality.enabled) {
        query += "pbk" to tls.reality.public_key
        if (tls.reality.short_id.isNotEmpty()) query += "sid" to tls.reality.short_id
    }
}

/** The query items of [transport] for a link. */
internal fun linkTransportQuery(transport: Transport, query: MutableList<Pair<String, String>>) {
    if (transport.type.isEmpty()) return
    query += "type" to transport.type
    if (transport.host.isNotEmpty()) query += "host" to transport.host
    if (transport.path.isNotEmpty()) query += "path" to transport.path
    if (transport.service_name.isNotEmpty()) query += "serviceName" to transport.service_name
}

/** scheme://[user@]host:port[?query][#name], every part percent-encoded. */
internal fun shareLink(
    scheme: String,
    user: String,
    host: String,
    port: Int,
    query: List<Pair<String, String>>,
    name: String,
): String {
    val sb = StringBuilder(scheme).append("://")
    if (user.isNotEmpty()) sb.append(user).append('@')
    sb.append(if (':' in host) "[$host]" else host).append(':').append(port)
    if (query.isNotEmpty()) {
        sb.append('?').append(query.joinToString("&") { (k, v) -> k + "=" + LinkCodec.percentEncodeAll(v) })
    }
    if (name.isNotEmpty()) sb.append('#').append(LinkCodec.percentEncodeAll(name))
    return sb.toString()
}

/**
 * The rating of a TLS-capable protocol: verified TLS or REALITY is Secure, TLS without
 * verification is Weak, and without TLS the protocol's own rating [plain] stands.
 */
internal fun tlsSecurity(tls: Tls, transport: Transport, plain: SecurityInfo): SecurityInfo {
    val via = displayTransportName(transport.type)
    return when {
        !tls.enabled -> plain.copy(transport = via)
        tls.reality.enabled -> SecurityInfo("REALITY", via, SecurityLevel.Secure)
        tls.insecure && tls.certificate_public_key_sha256.isEmpty() && tls.certificate_sha256.isEmpty() ->
            SecurityInfo("Insecure TLS", via, SecurityLevel.Weak)
        else -> SecurityInfo("TLS", via, SecurityLevel.Secure, caVerified = tls.certificate.isEmpty())
    }
}

/** Reads the TLS keys and the ws/grpc/h2 options of a Clash proxy. */
internal fun readClashTlsTransport(proxy: ClashProxy, tls: Tls, transport: Transport, defaultTls: Boolean) {
    tls.enabled = if (proxy.present("tls")) clashTlsOn(proxy) else defaultTls
    tls.server_name = proxy.string("servername").ifEmpty { proxy.string("sni") }
    tls.insecure = proxy.bool("skip-cert-verify")
    if (proxy.has("alpn")) tls.alpn = proxy.strings("alpn").toMutableList()
    val fingerprint = proxy.string("client-fingerprint")
    if (fingerprint.isNotEmpty() && !isClashNoFingerprint(fingerprint)) {
        tls.utls.enabled = true
        tls.utls.fingerPrint = importTlsFingerprint(fingerprint, "client-fingerprint")
    }
    val reality = proxy.obj("reality-opts")
    if (proxy.present("reality-opts")) {
        tls.enabled = true
        tls.reality.enabled = true
        tls.reality.public_key = importRealityPublicKey(reality.string("public-key"), "reality-opts.public-key")
        tls.reality.short_id = reality.string("short-id")
    }
    when (val network = proxy.string("network").lowercase()) {
        "ws" -> {
            val ws = ClashWsOptions(proxy)
            transport.type = "ws"
            transport.path = ws.path.orEmpty()
            transport.host = ws.host.orEmpty()
            ws.ed?.let { if (it > 0) { transport.max_early_data = it; transport.early_data_header_name = "Sec-WebSocket-Protocol" } }
        }
        "grpc" -> {
            transport.type = "grpc"
            transport.service_name = proxy.obj("grpc-opts").string("grpc-service-name")
        }
        "h2", "http" -> {
            transport.type = "http"
            val h2 = proxy.obj(if (network == "h2") "h2-opts" else "http-opts")
            transport.host = h2.strings("host").firstOrNull().orEmpty()
            transport.path = h2.strings("path").firstOrNull() ?: h2.string("path")
        }
        else -> transport.type = ""
    }
}

/** A string or a list of strings under [key], as a list (blank items dropped). */
internal fun tlsList(obj: io.nekohasekai.sagernet.outbound.json.JsonObject, key: String): MutableList<String> =
    when (val v = obj[key]) {
        is String -> if (v.isBlank()) mutableListOf() else mutableListOf(v)
        is io.nekohasekai.sagernet.outbound.json.JsonArray -> v.strings().filter { it.isNotBlank() }.toMutableList()
        else -> mutableListOf()
    }
