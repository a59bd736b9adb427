package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.common.QuicFields
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.legacyComboValue

val ccAlgorithms = listOf("cubic", "new_reno", "bbr")

/**
 * Congestion names are matched against ccAlgorithms; tuicImportCongestion reuses this list for its
 * oneOf rule.
 */
internal fun canonicalTuicCongestion(value: String): String = legacyComboValue(value, ccAlgorithms)

internal fun canonicalTuicRelayMode(value: String): String =
    legacyComboValue(value, listOf("native", "quic")).let {
        // Any result other than the two known modes becomes empty.
        if (it == "native" || it == "quic") it else ""
    }

internal fun tuicImportCongestion(value: String): String =
    canonicalTuicCongestion(value).takeIf {
        // An empty result skips the rule check and is returned as empty.
        it.isEmpty() || tuicKeep("congestion_control", it, Validation.Rules.oneOf(ccAlgorithms))
    }.orEmpty()

internal fun tuicImportHeartbeat(value: String): String =
    value.trim().takeIf { tuicKeep("heartbeat", it, Validation.Rules.duration()) }.orEmpty()

internal fun tuicImportRelayMode(value: String): String {
    val normalized = canonicalTuicRelayMode(value)
    // Only non-blank input that failed to normalize is reported, and only while diagnostics are
    // active; the result stays empty.
    if (normalized.isEmpty() && value.isNotBlank() && ParseDiag.active()) {
        acceptOptional("udp_relay_mode", Validation.oneOf(value.trim(), listOf("native", "quic")), value)
    }
    return normalized
}

/**
 * With diagnostics inactive, every value is kept without running the rule.
 */
private fun tuicKeep(field: String, value: String, rule: (String) -> String): Boolean =
    !ParseDiag.active() || acceptOptional(field, rule(value), value)

/** TUIC v5 over QUIC: UUID and password, congestion control and UDP relay mode. */
class Tuic : Outbound("tuic") {
    var uuid = ""
    var password = ""
    var congestion_control = ""
    var udp_relay_mode = ""
    var udp_over_stream = false
    var zero_rtt_handshake = false
    var heartbeat = ""

    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true
    var quic = QuicFields()

    override fun hasQuic(): Boolean = true

    override fun displayType(): String = "TUIC"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** tuic://uuid:password@host:port?congestion_control=…&udp_relay_mode=…&sni=…&alpn=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "tuic" || !readLinkEndpoint(url, this)) return false
        uuid = url.userName
        password = url.password
        val q = url.query
        readLinkTls(q, tls, true)
        val insecure = q.lookup("allow_insecure")
        if (insecure != null) tls.insecure = insecure == "1" || insecure == "true"
        if (q.has("congestion_control")) congestion_control = tuicImportCongestion(q.value("congestion_control"))
        if (q.has("udp_relay_mode")) udp_relay_mode = tuicImportRelayMode(q.value("udp_relay_mode"))
        if (q.has("heartbeat")) heartbeat = tuicImportHeartbeat(q.value("heartbeat"))
        return uuid.isNotEmpty()
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        uuid = proxy.string("uuid")
        password = proxy.string("password")
        tls.server_name = proxy.string("sni")
        tls.insecure = proxy.bool("skip-cert-verify")
        if (proxy.has("alpn")) tls.alpn = proxy.strings("alpn").toMutableList()
        congestion_control = tuicImportCongestion(proxy.string("congestion-controller"))
        udp_relay_mode = tuicImportRelayMode(proxy.string("udp-relay-mode"))
        heartbeat = tuicImportHeartbeat(proxy.string("heartbeat-interval").let { if (it.isNotEmpty() && it.all(Char::isDigit)) it + "ms" else it })
        zero_rtt_handshake = proxy.bool("reduce-rtt")
        return server.isNotEmpty() && uuid.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "tuic") return false
        super.parseFromJson(json)
        quic.parseFromJson(json)
        uuid = json.string("uuid")
        password = json.string("password")
        congestion_control = json.string("congestion_control")
        udp_relay_mode = json.string("udp_relay_mode")
        udp_over_stream = json.bool("udp_over_stream")
        zero_rtt_handshake = json.bool("zero_rtt_handshake")
        heartbeat = json.string("heartbeat")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also {
        it.merge(quic.exportToJson())
        writeOwn(it)
    }

    override fun build(context: BuildContext) = super.build(context).also {
        it.json.merge(quic.build(context))
        writeOwn(it.json)
    }

    private fun writeOwn(json: JsonObject) {
        json["uuid"] = uuid
        if (password.isNotEmpty()) json["password"] = password
        if (congestion_control.isNotEmpty()) json["congestion_control"] = congestion_control
        if (udp_relay_mode.isNotEmpty()) json["udp_relay_mode"] = udp_relay_mode
        if (udp_over_stream) json["udp_over_stream"] = true
        if (zero_rtt_handshake) json["zero_rtt_handshake"] = true
        if (heartbeat.isNotEmpty()) json["heartbeat"] = heartbeat
    }

    override fun exportToLink(): String {
        val query = mutableListOf<Pair<String, String>>()
        if (congestion_control.isNotEmpty()) query += "congestion_control" to congestion_control
        if (udp_relay_mode.isNotEmpty()) query += "udp_relay_mode" to udp_relay_mode
        if (heartbeat.isNotEmpty()) query += "heartbeat" to heartbeat
        linkTlsQuery(tls, query)
        query.removeAll { it.first == "security" }
        val user = LinkCodec.percentEncodeAll(uuid) + if (password.isEmpty()) "" else ":" + LinkCodec.percentEncodeAll(password)
        return shareLink("tuic", user, server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        quic.validate(issues)
        addIssue(issues, Severity.Error, "uuid", Validation.required(uuid))
        addIssue(issues, Severity.Error, "congestion_control", Validation.oneOf(congestion_control, ccAlgorithms), congestion_control)
        addIssue(issues, Severity.Error, "udp_relay_mode", Validation.oneOf(udp_relay_mode, listOf("native", "quic")), udp_relay_mode)
        addIssue(issues, Severity.Error, "heartbeat", Validation.duration(heartbeat), heartbeat)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        uuid = ""
        password = ""
    }
}
