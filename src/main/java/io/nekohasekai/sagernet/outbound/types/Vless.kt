package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.outbound.vPacketEncoding
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.vtr
import java.util.Collections
import java.util.Locale

val vlessFlows = Collections.singletonList("xtls-rprx-vision")

internal fun dropUnusableVlessFlow(bean: Vless) {
    // The udp443 flow is kept as is, and acceptOptional is never called for it; any other flow is
    // cleared when acceptOptional rejects it.
    if (bean.flow != "xtls-rprx-vision-udp443" &&
        !acceptOptional("flow", VlessChecks.vlessFlow(bean.flow, bean.tls.enabled, bean.transport.type), bean.flow)
    ) {
        bean.flow = ""
    }
}

internal fun vlessImportFlow(value: String): String {
    // Root locale keeps lowercasing the same on every device locale; "none" means no flow.
    val trimmed = value.trim().lowercase(Locale.ROOT)
    return if (trimmed == "none") "" else trimmed
}

internal fun vlessImportPacketEncoding(value: String): String {
    // Not lowercased, so "None" is treated as unknown.
    val trimmed = value.trim()
    return when {
        trimmed == "none" -> ""
        trimmed in vPacketEncoding -> trimmed
        else -> {
            // Unknown encodings are reported and then dropped to empty.
            ParseDiag.warn(
                "packet_encoding",
                vtr(R.string.validation_vmess_packet_encoding_unknown),
                trimmed,
            )
            ""
        }
    }
}

/** VLESS (sing-box), with TLS, V2Ray transport and multiplex. */
class Vless : Outbound("vless") {
    var uuid = ""
    var flow = ""
    var packet_encoding = ""

    override fun hasTls(): Boolean = true
    override fun hasTransport(): Boolean = true
    override fun hasMultiplex(): Boolean = true

    override fun displayType(): String = "VLESS"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** vless://uuid@host:port?security=…&type=…&flow=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "vless" || !readLinkEndpoint(url, this)) return false
        uuid = url.userName
        val q = url.query
        readLinkTls(q, tls, false)
        readLinkTransport(q, transport)
        flow = vlessImportFlow(q.value("flow"))
        if (q.has("packetEncoding")) packet_encoding = vlessImportPacketEncoding(q.value("packetEncoding"))
        dropUnusableVlessFlow(this)
        return uuid.isNotEmpty()
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        uuid = proxy.string("uuid")
        flow = vlessImportFlow(proxy.string("flow"))
        readClashTlsTransport(proxy, tls, transport, false)
        dropUnusableVlessFlow(this)
        return server.isNotEmpty() && uuid.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "vless") return false
        super.parseFromJson(json)
        uuid = json.string("uuid")
        flow = json.string("flow")
        packet_encoding = json.string("packet_encoding")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["uuid"] = uuid
        if (flow.isNotEmpty()) json["flow"] = flow
        if (packet_encoding.isNotEmpty()) json["packet_encoding"] = packet_encoding
    }

    override fun exportToLink(): String {
        val query = mutableListOf("encryption" to "none")
        if (flow.isNotEmpty()) query += "flow" to flow
        linkTlsQuery(tls, query)
        linkTransportQuery(transport, query)
        if (packet_encoding.isNotEmpty()) query += "packetEncoding" to packet_encoding
        return shareLink("vless", uuid, server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "uuid", Validation.required(uuid))
        addIssue(issues, Severity.Error, "flow", VlessChecks.vlessFlow(flow, tls.enabled, transport.type), flow)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        uuid = ""
    }
}
