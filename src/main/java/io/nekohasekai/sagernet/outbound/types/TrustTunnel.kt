package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

/**
 * The same list instance is returned on every call; entries keep this order.
 */
val trustTunnelCongestionControls = listOf("", "bbr", "cubic", "reno", "bbr_standard", "bbr2", "bbr_variant")

/** TrustTunnel: user name and password over TLS, HTTP/2 or (with [quic]) HTTP/3. */
class TrustTunnel : Outbound("trusttunnel") {
    var username = ""
    var password = ""
    var quic = false
    var congestion_control = ""

    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true

    override fun displayType(): String = "TrustTunnel"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** trusttunnel://user:pass@host:port?quic=1&sni=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "trusttunnel" || !readLinkEndpoint(url, this)) return false
        username = url.userName
        password = url.password
        quic = url.query.value("quic").let { it == "1" || it == "true" }
        congestion_control = url.query.value("congestion_control")
        readLinkTls(url.query, tls, true)
        return true
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "trusttunnel") return false
        super.parseFromJson(json)
        username = json.string("username")
        password = json.string("password")
        quic = json.bool("quic")
        congestion_control = json.string("congestion_control")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["username"] = username
        json["password"] = password
        if (quic) json["quic"] = true
        if (congestion_control.isNotEmpty()) json["congestion_control"] = congestion_control
    }

    override fun exportToLink(): String {
        val query = mutableListOf<Pair<String, String>>()
        if (quic) query += "quic" to "1"
        if (congestion_control.isNotEmpty()) query += "congestion_control" to congestion_control
        linkTlsQuery(tls, query)
        query.removeAll { it.first == "security" }
        val user = LinkCodec.percentEncodeAll(username) + ":" + LinkCodec.percentEncodeAll(password)
        return shareLink("trusttunnel", user, server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "username", Validation.required(username))
        addIssue(issues, Severity.Error, "congestion_control",
            Validation.oneOf(congestion_control, trustTunnelCongestionControls), congestion_control)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        username = ""
        password = ""
    }
}
