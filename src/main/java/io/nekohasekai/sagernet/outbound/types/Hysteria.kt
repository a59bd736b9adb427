package io.nekohasekai.sagernet.outbound.types

import java.util.Locale
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.common.QuicFields
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

const val HYSTERIA_V1_DEFAULT_UP_MBPS = 10
const val HYSTERIA_V1_DEFAULT_DOWN_MBPS = 50

val hysteriaBBRProfiles = listOf("standard", "conservative", "aggressive")

val hysteriaObfsTypes = listOf("salamander", "gecko")

internal fun hysteriaObfsType(value: String): String {
    // Trims and lowercases with Locale.ROOT, so " None " and "PLAIN" both yield "". Other
    // values are returned lowercased without checking them against hysteriaObfsTypes.
    val normalized = value.trim().lowercase(Locale.ROOT)
    return if (normalized == "none" || normalized == "plain") "" else normalized
}

/** Hysteria (v1) and Hysteria 2 over QUIC, with port hopping. */
class Hysteria : Outbound("hysteria") {
    var version = 2
    var password = ""
    var auth_type = ""
    var up_mbps = 0
    var down_mbps = 0
    var obfs_type = ""
    var obfs_password = ""
    var server_ports: MutableList<String> = mutableListOf()
    var hop_interval = ""
    var hop_interval_max = ""
    var bbr_profile = ""

    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true
    var quic = QuicFields()

    override fun hasQuic(): Boolean = true
    override fun serverPortOptional(): Boolean = server_ports.isNotEmpty()

    override fun displayType(): String = if (version == 1) "Hysteria" else "Hysteria2"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** Whether a relay (realm) is in use; this model keeps none. */
    fun realmActive(): Boolean = false

    companion object {
        /** A hop interval as a duration: a bare number counts seconds ("30" is "30s"). */
        @JvmStatic
        fun hopDuration(value: String): String {
            val v = value.trim()
            return if (v.isNotEmpty() && v.all { it.isDigit() }) v + "s" else v
        }
    }

    /**
     * hysteria2://auth@host:port?sni=…&obfs=salamander&obfs-password=…&mport=…#name (also hy2://),
     * hysteria://host:port?auth=…&peer=…&upmbps=…&downmbps=…&obfsParam=…#name for v1.
     */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        val v2 = url.scheme == "hysteria2" || url.scheme == "hy2"
        if (!v2 && url.scheme != "hysteria") return false
        if (!readLinkEndpoint(url, this)) return false
        version = if (v2) 2 else 1
        val q = url.query
        readLinkTls(q, tls, true)
        if (v2) {
            password = if (url.password.isNotEmpty()) url.userName + ":" + url.password else url.userName
            obfs_type = hysteriaObfsType(q.value("obfs"))
            obfs_password = q.value("obfs-password")
            val ports = q.value("mport")
            if (ports.isNotEmpty()) server_ports = ports.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        } else {
            password = q.value("auth")
            up_mbps = QtStrings.toInt(q.value("upmbps"))
            down_mbps = QtStrings.toInt(q.value("downmbps"))
            if (q.has("obfsParam")) {
                obfs_type = "salamander"
                obfs_password = q.value("obfsParam")
            }
        }
        return true
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        version = if (proxy.type == "hysteria") 1 else 2
        password = if (version == 2) proxy.string("password") else proxy.string("auth-str")
        tls.server_name = proxy.string("sni")
        tls.insecure = proxy.bool("skip-cert-verify")
        if (proxy.has("alpn")) tls.alpn = proxy.strings("alpn").toMutableList()
        obfs_type = hysteriaObfsType(proxy.string("obfs"))
        obfs_password = proxy.string("obfs-password")
        if (version == 1 && proxy.string("obfs").isNotEmpty() && obfs_password.isEmpty()) {
            obfs_password = proxy.string("obfs")
            obfs_type = "salamander"
        }
        up_mbps = QtStrings.toInt(proxy.string("up").filter { it.isDigit() })
        down_mbps = QtStrings.toInt(proxy.string("down").filter { it.isDigit() })
        val ports = proxy.string("ports")
        if (ports.isNotEmpty()) server_ports = ports.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        return server.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        val type = json.string("type")
        if (type != "hysteria" && type != "hysteria2") return false
        super.parseFromJson(json)
        quic.parseFromJson(json)
        version = if (type == "hysteria") 1 else 2
        password = if (version == 2) json.string("password") else json.string("auth_str")
        up_mbps = json.int("up_mbps")
        down_mbps = json.int("down_mbps")
        val obfs = json["obfs"]
        if (obfs is JsonObject) {
            obfs_type = hysteriaObfsType(obfs.string("type"))
            obfs_password = obfs.string("password")
        } else if (obfs is String && obfs.isNotEmpty()) {
            obfs_type = "salamander"
            obfs_password = obfs
        }
        server_ports = run {
            val v = json["server_ports"]
            if (v is JsonArray) v.strings().toMutableList() else if (v is String && v.isNotEmpty()) mutableListOf(v) else mutableListOf()
        }
        hop_interval = json.string("hop_interval")
        hop_interval_max = json.string("hop_interval_max")
        bbr_profile = json.string("bbr_profile")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also {
        it.merge(quic.exportToJson())
        writeOwn(it)
    }

    override fun build(context: BuildContext) = super.build(context).also {
        it.json.merge(quic.build(context))
        writeOwn(it.json)
        if (version == 1) {
            if (up_mbps <= 0) it.json["up_mbps"] = HYSTERIA_V1_DEFAULT_UP_MBPS
            if (down_mbps <= 0) it.json["down_mbps"] = HYSTERIA_V1_DEFAULT_DOWN_MBPS
        }
        if (hop_interval.isNotEmpty()) it.json["hop_interval"] = hopDuration(hop_interval)
        if (hop_interval_max.isNotEmpty()) it.json["hop_interval_max"] = hopDuration(hop_interval_max)
    }

    private fun writeOwn(json: JsonObject) {
        json["type"] = if (version == 1) "hysteria" else "hysteria2"
        if (password.isNotEmpty()) json[if (version == 1) "auth_str" else "password"] = password
        if (up_mbps > 0) json["up_mbps"] = up_mbps
        if (down_mbps > 0) json["down_mbps"] = down_mbps
        if (obfs_type.isNotEmpty()) {
            if (version == 1) json["obfs"] = obfs_password
            else json["obfs"] = io.nekohasekai.sagernet.outbound.json.jsonObjectOf("type" to obfs_type, "password" to obfs_password)
        }
        if (server_ports.isNotEmpty()) json["server_ports"] = JsonValues.stringArray(server_ports)
        if (hop_interval.isNotEmpty()) json["hop_interval"] = hop_interval
        if (hop_interval_max.isNotEmpty()) json["hop_interval_max"] = hop_interval_max
        if (bbr_profile.isNotEmpty()) json["bbr_profile"] = bbr_profile
    }

    override fun exportToLink(): String {
        val query = mutableListOf<Pair<String, String>>()
        if (tls.server_name.isNotEmpty()) query += "sni" to tls.server_name
        if (tls.insecure) query += "insecure" to "1"
        if (version == 1) {
            if (password.isNotEmpty()) query += "auth" to password
            if (up_mbps > 0) query += "upmbps" to up_mbps.toString()
            if (down_mbps > 0) query += "downmbps" to down_mbps.toString()
            if (obfs_password.isNotEmpty()) query += "obfsParam" to obfs_password
            return shareLink("hysteria", "", server, serverPort, query, name)
        }
        if (obfs_type.isNotEmpty()) {
            query += "obfs" to obfs_type
            query += "obfs-password" to obfs_password
        }
        if (server_ports.isNotEmpty()) query += "mport" to server_ports.joinToString(",")
        return shareLink("hysteria2", LinkCodec.percentEncodeAll(password), server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        quic.validate(issues)
        for (item in server_ports) {
            addIssue(issues, Severity.Error, "server_ports", HysteriaChecks.hysteriaPortItem(item), item)
            addIssue(issues, Severity.Error, "server_ports", HysteriaChecks.hysteriaPortItemOrder(item), item)
        }
        if (server_ports.isNotEmpty()) {
            addIssue(issues, Severity.Error, "hop_interval", HysteriaChecks.hysteriaHopInterval(hop_interval), hop_interval)
            addIssue(issues, Severity.Error, "hop_interval_max",
                HysteriaChecks.hysteriaHopMaximum(true, hop_interval_max, hop_interval), hop_interval_max)
        }
        addIssue(issues, Severity.Error, "obfs_type", Validation.oneOf(obfs_type, hysteriaObfsTypes), obfs_type)
        addIssue(issues, Severity.Error, "bbr_profile", Validation.oneOf(bbr_profile, hysteriaBBRProfiles), bbr_profile)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        password = ""
        obfs_password = ""
    }
}
