package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.BuildResult
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

/** Trojan (sing-box): a password over TLS, with V2Ray transport and multiplex. */
class Trojan : Outbound("trojan") {
    var password = ""

    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true
    override fun hasTransport(): Boolean = true
    override fun hasMultiplex(): Boolean = true

    override fun displayType(): String = "Trojan"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** trojan://password@host:port?sni=…&type=…#name; TLS unless security=none. */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "trojan" || !readLinkEndpoint(url, this)) return false
        password = url.userName
        readLinkTls(url.query, tls, true)
        readLinkTransport(url.query, transport)
        return password.isNotEmpty()
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        password = proxy.string("password")
        readClashTlsTransport(proxy, tls, transport, true)
        return server.isNotEmpty() && password.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "trojan") return false
        super.parseFromJson(json)
        password = json.string("password")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { it["password"] = password }

    override fun build(context: BuildContext) = super.build(context).also { it.json["password"] = password }

    override fun exportToLink(): String {
        val query = mutableListOf<Pair<String, String>>()
        if (tls.enabled) linkTlsQuery(tls, query) else query += "security" to "none"
        linkTransportQuery(transport, query)
        return shareLink("trojan", io.nekohasekai.sagernet.outbound.link.LinkCodec.percentEncodeAll(password), server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "password", Validation.required(password))
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        password = ""
    }
}
