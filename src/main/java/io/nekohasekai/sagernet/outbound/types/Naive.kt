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
 * Fixed choice list, and the getter returns this same instance each call.
 */
val naiveCongestionControls = listOf("bbr", "bbr2", "cubic", "reno")

/** NaïveProxy: HTTP/2 (or HTTP/3 with [quic]) CONNECT over TLS. */
class Naive : Outbound("naive") {
    var username = ""
    var password = ""
    var quic = false
    var congestion_control = ""
    var extra_headers = ""
    var insecure_concurrency = 0

    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true

    override fun displayType(): String = "Naive"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** naive+https://user:pass@host:port#name, naive+quic:// for HTTP/3. */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "naive+https" && url.scheme != "naive+quic") return false
        if (!readLinkEndpoint(url, this)) return false
        quic = url.scheme == "naive+quic"
        username = url.userName
        password = url.password
        if (url.query.has("sni")) tls.server_name = url.query.value("sni")
        extra_headers = url.query.value("extra-headers")
        insecure_concurrency = QtStrings.toInt(url.query.value("insecure-concurrency"))
        return true
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "naive") return false
        super.parseFromJson(json)
        username = json.string("username")
        password = json.string("password")
        quic = json.bool("quic")
        congestion_control = json.string("quic_congestion_control")
        extra_headers = JsonValues.objectToPairList(json.obj("extra_headers")).chunked(2)
            .joinToString("\r\n") { it.joinToString(": ") }
        insecure_concurrency = json.int("insecure_concurrency")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        if (username.isNotEmpty()) json["username"] = username
        if (password.isNotEmpty()) json["password"] = password
        if (quic) json["quic"] = true
        if (quic && congestion_control.isNotEmpty()) json["quic_congestion_control"] = congestion_control
        val headers = io.nekohasekai.sagernet.validation.CommonChecks.parseHeaderPairs(extra_headers)
        if (headers.isNotEmpty()) json["extra_headers"] = JsonValues.pairListToObject(headers)
        if (insecure_concurrency > 0) json["insecure_concurrency"] = insecure_concurrency
    }

    override fun exportToLink(): String {
        val user = if (username.isEmpty()) "" else LinkCodec.percentEncodeAll(username) +
            if (password.isEmpty()) "" else ":" + LinkCodec.percentEncodeAll(password)
        val query = mutableListOf<Pair<String, String>>()
        if (extra_headers.isNotEmpty()) query += "extra-headers" to extra_headers
        if (insecure_concurrency > 0) query += "insecure-concurrency" to insecure_concurrency.toString()
        return shareLink(if (quic) "naive+quic" else "naive+https", user, server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "extra_headers", NaiveChecks.naiveExtraHeaders(extra_headers), extra_headers)
        addIssue(issues, Severity.Error, "extra_headers",
            NaiveChecks.naiveExtraHeaderNames(io.nekohasekai.sagernet.validation.CommonChecks.parseHeaderPairs(extra_headers)))
        addIssue(issues, Severity.Error, "congestion_control",
            Validation.oneOf(congestion_control, naiveCongestionControls), congestion_control)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        username = ""
        password = ""
    }
}
