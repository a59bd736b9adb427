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

/** An HTTP CONNECT proxy (sing-box "http"), optionally over TLS. */
class Http : Outbound("http") {
    var username = ""
    var password = ""
    var path = ""
    var headers = JsonObject()

    override fun hasTls(): Boolean = true

    override fun displayType(): String = if (tls.enabled) "HTTPS" else "HTTP"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** http://user:pass@host:port#name, https:// for TLS. */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "http" && url.scheme != "https") return false
        if (!readLinkEndpoint(url, this)) return false
        tls.enabled = url.scheme == "https"
        if (url.port <= 0) serverPort = if (tls.enabled) 443 else 80
        username = url.userName
        password = url.password
        if (url.query.has("sni")) tls.server_name = url.query.value("sni")
        return true
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        username = proxy.string("username")
        password = proxy.string("password")
        tls.enabled = proxy.bool("tls")
        tls.server_name = proxy.string("sni")
        tls.insecure = proxy.bool("skip-cert-verify")
        return server.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "http") return false
        super.parseFromJson(json)
        username = json.string("username")
        password = json.string("password")
        path = json.string("path")
        headers = json.obj("headers").copy()
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        if (username.isNotEmpty()) json["username"] = username
        if (password.isNotEmpty()) json["password"] = password
        if (path.isNotEmpty()) json["path"] = path
        if (headers.isNotEmpty()) json["headers"] = headers.copy()
    }

    override fun exportToLink(): String {
        val enc = io.nekohasekai.sagernet.outbound.link.LinkCodec::percentEncodeAll
        val user = if (username.isEmpty()) "" else enc(username) + if (password.isEmpty()) "" else ":" + enc(password)
        val query = if (tls.enabled && tls.server_name.isNotEmpty()) listOf("sni" to tls.server_name) else emptyList()
        return shareLink(if (tls.enabled) "https" else "http", user, server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "password", HttpChecks.httpAuth(username, password))
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        username = ""
        password = ""
    }
}
