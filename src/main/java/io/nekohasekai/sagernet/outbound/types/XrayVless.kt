package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.BuildResult
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.common.XrayMultiplex
import io.nekohasekai.sagernet.outbound.common.XrayStreamSetting
import io.nekohasekai.sagernet.outbound.common.withXrayDownloadLeg
import io.nekohasekai.sagernet.outbound.common.xrayDownloadLeg
import io.nekohasekai.sagernet.outbound.displayTransportName
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

/**
 * Both flow names share a prefix; the same list instance is returned on every call.
 */
val xrayFlows = listOf("xtls-rprx-vision", "xtls-rprx-vision-udp443")

/** VLESS run by the Xray core, with Xray's stream settings and mux. */
class XrayVless : Outbound("xrayvless") {
    var uuid = ""
    var flow = ""
    var encryption = "none"
    var mux = XrayMultiplex()
    var streamSetting = XrayStreamSetting()

    companion object {
        /** Whether a VLESS encryption setting turns encryption on ("" and "none" do not). */
        @JvmStatic
        fun isVlessEncrypted(encryption: String): Boolean = encryption.trim().let { it.isNotEmpty() && it != "none" }
    }

    override val xrayStream: XrayStreamSetting get() = streamSetting

    override fun hasXrayStream(): Boolean = true

    override fun isXray(): Boolean = true

    override fun displayType(): String = "VLESS (Xray)"

    override fun security(): SecurityInfo {
        val via = displayTransportName(streamSetting.network)
        val base = when {
            streamSetting.security == "reality" -> SecurityInfo("REALITY", via, SecurityLevel.Secure)
            streamSetting.security == "tls" -> SecurityInfo("TLS", via, SecurityLevel.Secure, caVerified = true)
            isVlessEncrypted(encryption) -> SecurityInfo("VLESS Encryption", via, SecurityLevel.Secure)
            else -> SecurityInfo("Raw", via, SecurityLevel.None)
        }
        return withXrayDownloadLeg(base, server, xrayDownloadLeg(jsonObjectOf("streamSettings" to streamSetting.exportToJson())))
    }

    /** vless://uuid@host:port?type=…&security=…&flow=…&encryption=…#name, Xray's share form. */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "vless" || !readLinkEndpoint(url, this)) return false
        uuid = url.userName
        flow = url.query.value("flow")
        encryption = url.query.value("encryption").ifEmpty { "none" }
        streamSetting.parseFromLink(url)
        mux.parseFromLink(url)
        return uuid.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "xrayvless") return false
        super.parseFromJson(json)
        uuid = json.string("uuid")
        flow = json.string("flow")
        encryption = json.string("encryption").ifEmpty { "none" }
        if (json.isObject("streamSettings")) streamSetting.parseFromJson(json.obj("streamSettings"))
        if (json.isObject("mux")) mux.parseFromJson(json.obj("mux"))
        return true
    }

    override fun exportToJson(): JsonObject {
        val json = super.exportToJson()
        json["uuid"] = uuid
        if (flow.isNotEmpty()) json["flow"] = flow
        json["encryption"] = encryption
        json["streamSettings"] = streamSetting.exportToJson()
        mux.exportToJson().takeIf { it.isNotEmpty() }?.let { json["mux"] = it }
        return json
    }

    /** The Xray outbound: protocol vless with one vnext user. */
    override fun buildXray(context: BuildContext): BuildResult {
        val user = jsonObjectOf("id" to uuid, "encryption" to encryption)
        if (flow.isNotEmpty()) user["flow"] = flow
        val json = jsonObjectOf(
            "protocol" to "vless",
            "settings" to jsonObjectOf(
                "vnext" to JsonArray.of(jsonObjectOf("address" to server, "port" to serverPort, "users" to JsonArray.of(user))),
            ),
            "streamSettings" to streamSetting.build(context),
        )
        if (name.isNotEmpty()) json["tag"] = name
        mux.build(context).takeIf { it.isNotEmpty() }?.let { json["mux"] = it }
        return BuildResult(json)
    }

    override fun build(context: BuildContext): BuildResult = buildXray(context)

    override fun exportToLink(): String {
        val query = mutableListOf("encryption" to encryption)
        if (flow.isNotEmpty()) query += "flow" to flow
        query += streamSetting.exportToLink()
        query += mux.exportToLink()
        return shareLink("vless", LinkCodec.percentEncodeAll(uuid), server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        val network = streamSetting.network
        addIssue(issues, Severity.Error, "uuid", Validation.required(uuid))
        addIssue(issues, Severity.Error, "flow", Validation.oneOf(flow, xrayFlows), flow)
        addIssue(issues, Severity.Error, "encryption", XrayVlessChecks.xrayVlessEncryption(encryption), encryption)
        addIssue(issues, Severity.Error, "flow", XrayVlessChecks.xrayVlessVision(flow, encryption, network, streamSetting.security), flow)
        addIssue(issues, Severity.Error, "encryption", XrayVlessChecks.xrayXDriveEncryption(encryption, network), encryption)
        addIssue(issues, Severity.Error, "flow", XrayVlessChecks.xrayXDriveFlow(flow, network), flow)
        streamSetting.validate(issues)
        mux.validate(issues)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        uuid = ""
    }
}
