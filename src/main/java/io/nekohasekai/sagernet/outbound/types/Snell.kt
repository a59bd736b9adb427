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
 * Both lists start with the empty string before the named choices, so index 0 is not a mode or
 * network name.
 */
val snellV6Modes = listOf("", "default", "unshaped", "unsafe-raw")

val snellNetworks = listOf("", "tcp", "udp")

/** Snell: a pre-shared key, optional obfs (v1–v4) or the v6 modes. */
class Snell : Outbound("snell") {
    var psk = ""
    var version = 4
    var obfs = ""
    var obfs_host = ""
    var user_key = ""
    var mode = ""
    var network = ""

    override fun displayType(): String = "Snell"

    override fun security(): SecurityInfo = SecurityInfo("Snell", "", SecurityLevel.Secure)

    /** snell://psk@host:port?version=4&obfs=http&obfs-host=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "snell" || !readLinkEndpoint(url, this)) return false
        psk = url.userName.ifEmpty { url.query.value("psk") }
        val q = url.query
        version = QtStrings.toIntOrNull(q.value("version")) ?: 4
        obfs = q.value("obfs").let { if (it == "none") "" else it }
        obfs_host = q.value("obfs-host")
        mode = q.value("mode")
        network = q.value("network")
        return psk.isNotEmpty()
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        psk = proxy.string("psk")
        version = if (proxy.has("version")) proxy.int("version") else 1
        val opts = proxy.obj("obfs-opts")
        obfs = opts.string("mode").let { if (it == "none") "" else it }
        obfs_host = opts.string("host")
        return server.isNotEmpty() && psk.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "snell") return false
        super.parseFromJson(json)
        psk = json.string("psk")
        version = if (json.contains("version")) json.int("version") else 4
        val o = json.obj("obfs")
        obfs = o.string("mode")
        obfs_host = o.string("host")
        user_key = json.string("user_key")
        mode = json.string("mode")
        network = json.string("network")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["psk"] = psk
        json["version"] = version
        if (obfs.isNotEmpty()) json["obfs"] = io.nekohasekai.sagernet.outbound.json.jsonObjectOf("mode" to obfs, "host" to obfs_host)
        if (user_key.isNotEmpty()) json["user_key"] = user_key
        if (mode.isNotEmpty()) json["mode"] = mode
        if (network.isNotEmpty()) json["network"] = network
    }

    override fun exportToLink(): String {
        val query = mutableListOf("version" to version.toString())
        if (obfs.isNotEmpty()) {
            query += "obfs" to obfs
            if (obfs_host.isNotEmpty()) query += "obfs-host" to obfs_host
        }
        if (mode.isNotEmpty()) query += "mode" to mode
        if (network.isNotEmpty()) query += "network" to network
        return shareLink("snell", LinkCodec.percentEncodeAll(psk), server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "psk", Validation.required(psk))
        addIssue(issues, Severity.Error, "version", Validation.int(version.toString(), 1L, 6L), version.toString())
        addIssue(issues, Severity.Error, "user_key", SnellChecks.snellUserKey(user_key))
        addIssue(issues, Severity.Error, "mode", Validation.oneOf(mode, snellV6Modes), mode)
        addIssue(issues, Severity.Error, "network", Validation.oneOf(network, snellNetworks), network)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        psk = ""
        user_key = ""
    }
}
