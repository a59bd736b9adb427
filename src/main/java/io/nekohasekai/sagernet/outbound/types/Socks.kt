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

/** SOCKS 4/4a/5 (sing-box "socks"). */
class Socks : Outbound("socks") {
    var version = 5
    var username = ""
    var password = ""
    var udp_over_tcp = false

    override fun displayType(): String = if (version == 5) "SOCKS5" else "SOCKS$version"

    override fun security(): SecurityInfo = SecurityInfo("Raw", "", SecurityLevel.None)

    /** socks5://user:pass@host:port#name (socks4://, socks4a://, and socks:// with base64 user info). */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        version = when (url.scheme) {
            "socks", "socks5", "socks5h" -> 5
            "socks4" -> 4
            "socks4a" -> 4
            else -> return false
        }
        if (!readLinkEndpoint(url, this)) return false
        if (url.port <= 0) serverPort = 1080
        username = url.userName
        password = url.password
        if (url.scheme == "socks" && password.isEmpty() && username.isNotEmpty()) {
            val decoded = Base64Strict.decode(username)?.toString(Charsets.UTF_8)
            if (decoded != null && ':' in decoded) {
                username = decoded.substringBefore(':')
                password = decoded.substringAfter(':')
            }
        }
        return true
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        username = proxy.string("username")
        password = proxy.string("password")
        return server.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "socks") return false
        super.parseFromJson(json)
        version = when (json.string("version")) {
            "4", "4a" -> 4
            else -> 5
        }
        username = json.string("username")
        password = json.string("password")
        udp_over_tcp = json.bool("udp_over_tcp") || json.obj("udp_over_tcp").bool("enabled")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["version"] = version.toString()
        if (username.isNotEmpty()) json["username"] = username
        if (password.isNotEmpty()) json["password"] = password
        if (udp_over_tcp) json["udp_over_tcp"] = true
    }

    override fun exportToLink(): String {
        val link = io.nekohasekai.sagernet.outbound.link.LinkCodec::percentEncodeAll
        val user = if (username.isEmpty()) "" else link(username) + if (password.isEmpty()) "" else ":" + link(password)
        return shareLink("socks$version", user, server, serverPort, emptyList(), name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "password", SocksChecks.socksAuth(version, username, password))
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        username = ""
        password = ""
    }
}
