package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.outbound.vPacketEncoding
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.vtr

/**
 * Cipher names the importers accept and validate requires. security() treats "none" and "zero" as
 * unencrypted.
 */
val vmessSecurity = listOf("auto", "none", "zero", "aes-128-gcm", "chacha20-poly1305", "aes-128-ctr")

/**
 * - packet_encoding 仅接受 vPacketEncoding 中的值；"none" 视为空；未知值 Warn 后丢弃。
 * - security 先去空白并小写化再与 vmessSecurity 精确匹配；空值或未知值回退为 "auto"。
 */
internal fun vmessImportPacketEncoding(raw: String): String {
    val normalized = raw.trim()
    // For example, " none " trims to "none" and yields an empty string, the same as having no
    // encoding. Unlike security, this match is case-sensitive.
    if (normalized == "none") return ""
    if (normalized in vPacketEncoding) return normalized
    ParseDiag.warn("packet_encoding", vtr(R.string.validation_vmess_packet_encoding_unknown), normalized)
    return ""
}

internal fun vmessImportSecurity(raw: String): String {
    val normalized = raw.trim().lowercase()
    if (normalized.isEmpty()) return "auto"
    if (normalized in vmessSecurity) return normalized
    // The warning shows the trimmed input in its original case, not the lowercased form that was
    // compared.
    ParseDiag.warn("security", vtr(R.string.validation_vmess_security_unknown), raw.trim())
    return "auto"
}

// v2rayN 分享链接中与 TLS 相关的参数键。
internal val V2RAYN_TLS_KEYS = setOf(
    "security", "sni", "allowInsecure", "alpn", "cs", "fp"
)

// 在独立的诊断作用域中读取 tls 字段，期间产生的诊断不向外传递。
fun clashTlsOn(proxy: ClashProxy): Boolean =
    ParseDiag.fields { proxy.bool("tls") }

/** VMess (sing-box), with TLS, V2Ray transport and multiplex. */
class Vmess : Outbound("vmess") {
    var uuid = ""
    var security = "auto"
    var alter_id = 0
    var packet_encoding = ""
    var global_padding = false
    var authenticated_length = false

    override fun hasTls(): Boolean = true
    override fun hasTransport(): Boolean = true
    override fun hasMultiplex(): Boolean = true

    override fun displayType(): String = "VMess"

    /**
     * tlsSecurity receives a base rating, Raw with None for the non-encrypting ciphers and VMess
     * with Weak otherwise, and combines it with the TLS and transport settings.
     */
    override fun security(): SecurityInfo = tlsSecurity(tls, transport,
        if (security == "none" || security == "zero") SecurityInfo("Raw", "", SecurityLevel.None)
        else SecurityInfo("VMess", "", SecurityLevel.Weak))

    /** vmess://base64(v2rayN JSON) or the URL form vmess://uuid@host:port?…#name. */
    override fun parseFromLink(link: String): Boolean {
        if (!link.startsWith("vmess://")) return false
        val body = link.substring(8).substringBefore('#')
        val decoded = Base64Strict.decodeLenient(body)
        // A body that decodes to non-empty bytes is read as v2rayN JSON. If those bytes are not a
        // JSON object, the method returns false and does not try the URL form.
        if (decoded.isNotEmpty()) {
            val json = JsonInput.parseObjectOrNull(String(decoded, Charsets.UTF_8)) ?: return false
            fun text(k: String) = JsonValues.toStringValue(json[k])
            server = text("add")
            serverPort = QtStrings.toInt(text("port"))
            name = text("ps")
            uuid = text("id")
            alter_id = QtStrings.toInt(text("aid"))
            security = vmessImportSecurity(text("scy"))
            val net = text("net").lowercase()
            // For example, "tcp", "raw" or an empty value become "" (plain TCP), "h2" becomes
            // "http", and "ws" stays "ws".
            transport.type = when (net) { "", "tcp", "raw" -> ""; "h2" -> "http"; else -> net }
            transport.host = text("host")
            transport.path = text("path")
            // gRPC links carry the service name in "path", and exportToLink writes it back there.
            if (transport.type == "grpc") transport.service_name = transport.path
            tls.enabled = text("tls") == "tls"
            tls.server_name = text("sni")
            // For example, "h2, http/1.1" becomes ["h2", "http/1.1"]. An empty alpn leaves the
            // existing list unchanged.
            if (text("alpn").isNotEmpty()) tls.alpn = text("alpn").split(',').map { it.trim() }.toMutableList()
            tls.utls.fingerPrint = text("fp")
            // uTLS is switched on only when a fingerprint is given.
            tls.utls.enabled = tls.utls.fingerPrint.isNotEmpty()
            return server.isNotEmpty() && uuid.isNotEmpty()
        }
        val url = LinkParser.parse(link)
        // If the endpoint cannot be read, the method returns before any VMess-specific field is
        // set.
        if (!readLinkEndpoint(url, this)) return false
        uuid = url.userName
        val q = url.query
        security = vmessImportSecurity(q.value("encryption"))
        alter_id = QtStrings.toInt(q.value("alterId"))
        readLinkTls(q, tls, false)
        readLinkTransport(q, transport)
        // packet_encoding is overwritten only when the key is present, so an earlier value is kept
        // otherwise.
        if (q.has("packetEncoding")) packet_encoding = vmessImportPacketEncoding(q.value("packetEncoding"))
        return uuid.isNotEmpty()
    }

    /**
     * Clash "cipher" maps to security. packet_encoding, global_padding and authenticated_length
     * are left as they were.
     */
    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        uuid = proxy.string("uuid")
        alter_id = proxy.int("alterId")
        security = vmessImportSecurity(proxy.string("cipher"))
        readClashTlsTransport(proxy, tls, transport, false)
        return server.isNotEmpty() && uuid.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "vmess") return false
        super.parseFromJson(json)
        uuid = json.string("uuid")
        // Only an empty value is replaced with "auto". An unknown cipher is not normalized here
        // and is caught only by validate.
        security = json.string("security").ifEmpty { "auto" }
        alter_id = json.int("alter_id")
        packet_encoding = json.string("packet_encoding")
        global_padding = json.bool("global_padding")
        authenticated_length = json.bool("authenticated_length")
        // Returns true even when uuid is empty, unlike the link and Clash parsers.
        return true
    }

    /**
     * Export and build both use writeOwn, so stored and built configs carry the same VMess fields.
     */
    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["uuid"] = uuid
        json["security"] = security
        // Optional keys are left out at their defaults (alter_id 0, empty encoding, false flags),
        // while uuid and security are always written.
        if (alter_id > 0) json["alter_id"] = alter_id
        if (packet_encoding.isNotEmpty()) json["packet_encoding"] = packet_encoding
        if (global_padding) json["global_padding"] = true
        if (authenticated_length) json["authenticated_length"] = true
    }

    /** The v2rayN form: vmess://base64(JSON). */
    override fun exportToLink(): String {
        // Every value is a string, for example port "443" and aid "0". "type" is fixed to "none",
        // and the transport names are mapped back the reverse way of parseFromLink.
        // packet_encoding, global_padding and authenticated_length are not included, so they are
        // lost when a link is exported and parsed again.
        val json = jsonObjectOf(
            "v" to "2", "ps" to name, "add" to server, "port" to serverPort.toString(), "id" to uuid,
            "aid" to alter_id.toString(), "scy" to security,
            "net" to when (transport.type) { "" -> "tcp"; "http" -> "h2"; else -> transport.type },
            "type" to "none", "host" to transport.host,
            "path" to if (transport.type == "grpc") transport.service_name else transport.path,
            "tls" to if (tls.enabled) "tls" else "", "sni" to tls.server_name,
            "alpn" to tls.alpn.joinToString(","), "fp" to tls.utls.fingerPrint,
        )
        return "vmess://" + Base64Strict.encode(json.toCompact(), false, true)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "uuid", Validation.required(uuid))
        addIssue(issues, Severity.Error, "security", Validation.oneOf(security, vmessSecurity), security)
        addIssue(issues, Severity.Error, "packet_encoding", Validation.oneOf(packet_encoding, vPacketEncoding), packet_encoding)
    }

    override fun supportsCredentialStrip(): Boolean = true

    /**
     * Clears only uuid. Server, port, name and the TLS settings stay unchanged.
     */
    override fun stripCredentials() {
        uuid = ""
    }
}
