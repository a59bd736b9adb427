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

/** AnyTLS (sing-box): a password over TLS with its own session pool. */
class AnyTls : Outbound("anytls") {
    var password = ""
    var idle_session_check_interval = ""
    var idle_session_timeout = ""
    var min_idle_session = 0

    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true

    override fun displayType(): String = "AnyTLS"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** anytls://password@host:port?sni=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "anytls" || !readLinkEndpoint(url, this)) return false
        password = url.userName
        readLinkTls(url.query, tls, true)
        return password.isNotEmpty()
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        password = proxy.string("password")
        readClashTlsTransport(proxy, tls, transport, true)
        transport.type = ""
        min_idle_session = proxy.int("min-idle-session")
        return server.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "anytls") return false
        super.parseFromJson(json)
        password = json.string("password")
        idle_session_check_interval = json.string("idle_session_check_interval")
        idle_session_timeout = json.string("idle_session_timeout")
        min_idle_session = json.int("min_idle_session")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["password"] = password
        if (idle_session_check_interval.isNotEmpty()) json["idle_session_check_interval"] = idle_session_check_interval
        if (idle_session_timeout.isNotEmpty()) json["idle_session_timeout"] = idle_session_timeout
        if (min_idle_session > 0) json["min_idle_session"] = min_idle_session
    }

    override fun exportToLink(): String {
        val query = mutableListOf<Pair<String, String>>()
        linkTlsQuery(tls, query)
        query.removeAll { it.first == "security" }
        return shareLink("anytls", io.nekohasekai.sagernet.outbound.link.LinkCodec.percentEncodeAll(password), server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "password", Validation.required(password))
        addIssue(issues, Severity.Error, "idle_session_check_interval", Validation.duration(idle_session_check_interval), idle_session_check_interval)
        addIssue(issues, Severity.Error, "idle_session_timeout", Validation.duration(idle_session_timeout), idle_session_timeout)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        password = ""
    }
}
