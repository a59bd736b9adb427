package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

val mieruTransports = listOf("TCP", "UDP")

val mieruMultiplexing = listOf("", "MULTIPLEXING_OFF", "MULTIPLEXING_LOW", "MULTIPLEXING_MIDDLE", "MULTIPLEXING_HIGH")

/**
 * Appends "MULTIPLEXING_DEFAULT" at the end, so indices 0..4 match mieruMultiplexing and
 * index 5 exists only here.
 */
internal val mieruMultiplexingLevels = mieruMultiplexing + "MULTIPLEXING_DEFAULT"

/** mieru: user name and password, over TCP or UDP, on one port or a port range. */
class Mieru : Outbound("mieru") {
    var username = ""
    var password = ""
    var transport_protocol = "TCP"
    var server_ports = ""
    var multiplexing = ""

    override fun serverPortOptional(): Boolean = server_ports.isNotEmpty()

    override fun displayType(): String = "Mieru"

    override fun security(): SecurityInfo = SecurityInfo("Mieru", "", SecurityLevel.Secure)

    /** mierus://user:pass@host?port=2000-2010&protocol=TCP&multiplexing=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "mierus" || !url.isValid || url.host.isEmpty()) return false
        server = url.host
        name = url.fragment
        username = url.userName
        password = url.password
        val q = url.query
        val port = q.value("port")
        if ('-' in port) server_ports = port else serverPort = QtStrings.toInt(port).takeIf { it > 0 } ?: url.port.coerceAtLeast(0)
        transport_protocol = q.value("protocol").uppercase().ifEmpty { "TCP" }
        multiplexing = q.value("multiplexing")
        return true
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        server_ports = proxy.string("port-range")
        name = proxy.string("name")
        username = proxy.string("username")
        password = proxy.string("password")
        transport_protocol = proxy.string("transport").uppercase().ifEmpty { "TCP" }
        multiplexing = proxy.string("multiplexing")
        return server.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "mieru") return false
        super.parseFromJson(json)
        username = json.string("username")
        password = json.string("password")
        transport_protocol = json.string("transport").ifEmpty { "TCP" }
        server_ports = json.array("server_ports").strings().joinToString(",").ifEmpty { json.string("server_ports") }
        multiplexing = json.string("multiplexing")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["username"] = username
        json["password"] = password
        json["transport"] = transport_protocol
        if (server_ports.isNotEmpty()) json["server_ports"] = JsonValues.stringArray(server_ports.split(',').map { it.trim() }.filter { it.isNotEmpty() })
        if (multiplexing.isNotEmpty()) json["multiplexing"] = multiplexing
    }

    override fun exportToLink(): String {
        val query = mutableListOf("port" to server_ports.ifEmpty { serverPort.toString() }, "protocol" to transport_protocol)
        if (multiplexing.isNotEmpty()) query += "multiplexing" to multiplexing
        val user = LinkCodec.percentEncodeAll(username) + ":" + LinkCodec.percentEncodeAll(password)
        val host = if (':' in server) "[$server]" else server
        return "mierus://$user@$host?" + query.joinToString("&") { (k, v) -> k + "=" + LinkCodec.percentEncodeAll(v) } +
            if (name.isEmpty()) "" else "#" + LinkCodec.percentEncodeAll(name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "username", Validation.required(username))
        addIssue(issues, Severity.Error, "password", Validation.required(password))
        addIssue(issues, Severity.Error, "transport_protocol", Validation.oneOf(transport_protocol, mieruTransports), transport_protocol)
        addIssue(issues, Severity.Error, "multiplexing", Validation.oneOf(multiplexing, mieruMultiplexing), multiplexing)
        for (item in server_ports.split(',').filter { it.isNotBlank() })
            addIssue(issues, Severity.Error, "server_ports", HysteriaChecks.hysteriaPortItem(item), item)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        username = ""
        password = ""
    }
}
