package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.outbound.json.JsonObject

/**
 * One proxy profile of a protocol: it parses its share link and its JSON, exports both, builds
 * its core config and says how the profile list shows it. [type] is the protocol id stored with
 * the profile. A subclass overrides what its protocol has.
 */
abstract class Outbound(val type: String) {

    /** Set on a model of an unknown type; such a model parses nothing and builds nothing. */
    @JvmField
    var invalid = false

    var name = ""
    var server = ""
    var serverPort = 0

    /** Reads a share link into this model; false when the link is not one this protocol reads. */
    open fun parseFromLink(link: String): Boolean = false

    /** Reads the base fields (tag, server, server_port); a subclass reads its own after this. */
    open fun parseFromJson(json: JsonObject): Boolean {
        if (json.contains("tag")) name = json.string("tag")
        if (json.contains("server")) server = json.string("server").trim()
        if (json.contains("server_port")) serverPort = json.int("server_port")
        return true
    }

    /** The sing-box outbound of this profile; the error is empty on success. */
    open fun build(context: BuildContext): BuildResult {
        val json = JsonObject()
        json["type"] = type
        json.merge(baseBuild(context))
        return BuildResult(json)
    }

    /** The base fields of a built outbound: the tag, and the server and port when it has one. */
    open fun baseBuild(context: BuildContext): JsonObject {
        val json = JsonObject()
        if (name.isNotEmpty()) json["tag"] = name
        if (hasServerEndpoint()) {
            json["server"] = server
            json["server_port"] = serverPort
        }
        return json
    }

    /** The stored JSON of the profile, which [parseFromJson] reads back. */
    open fun exportToJson(): JsonObject {
        val json = JsonObject()
        json["type"] = type
        json.merge(baseExportToJson())
        return json
    }

    /** The base fields of the stored JSON: the tag, and the server and port when it has one. */
    open fun baseExportToJson(): JsonObject {
        val json = JsonObject()
        if (name.isNotEmpty()) json["tag"] = name
        if (hasServerEndpoint()) {
            if (server.isNotEmpty()) json["server"] = server
            if (serverPort > 0) json["server_port"] = serverPort
        }
        return json
    }

    /** The share link of the profile; "" when the protocol has none. */
    open fun exportToLink(): String = ""

    /** What makes two profiles the same server: the stored JSON without the tag. */
    open fun exportIdentity(): JsonObject = exportToJson().also { it.remove("tag") }

    /** Whether this profile runs in the Xray core. */
    open fun isXray(): Boolean = false

    /** The Xray outbound of this profile; only called when [isXray] holds. */
    open fun buildXray(context: BuildContext): BuildResult = build(context)

    /** Whether this profile runs in a separate core process. */
    open fun isExtraCore(): Boolean = false

    /** Whether this profile is a whole Xray config rather than one outbound. */
    open fun isXrayFullConfig(): Boolean = false

    open fun security(): SecurityInfo = SecurityInfo()

    /**
     * The security shown for the profile. With [skipCert] (certificate checks turned off
     * everywhere) a rating that rests on a verified certificate drops to Weak.
     */
    fun effectiveSecurity(skipCert: Boolean): SecurityInfo {
        var info = security()
        if (skipCert && info.caVerified && info.level == SecurityLevel.Secure) {
            info = info.copy(label = "Insecure TLS", level = SecurityLevel.Weak, caVerified = false)
        }
        return if (hasServerEndpoint()) withPrivateServer(info, server) else info
    }

    /** The transport and label of [effectiveSecurity], "" when the rating is unknown. */
    fun displaySecurity(skipCert: Boolean): String {
        val info = effectiveSecurity(skipCert)
        if (info.level == SecurityLevel.Unknown) return ""
        return listOf(info.transport, info.label).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** host:port, with brackets around an IPv6 host; "" without a server. */
    open fun displayAddress(): String {
        if (server.isEmpty()) return ""
        val host = if (':' in server && !server.startsWith("[")) "[$server]" else server
        return if (serverPort > 0) "$host:$serverPort" else host
    }

    open fun displayType(): String = type

    /** The name, or the address when the profile has no name. */
    open fun displayName(): String = name.ifEmpty { displayAddress() }

    open fun displayTypeAndName(): String = "[${displayType()}] ${displayName()}"

    /** Whether the profile connects to a server:port of its own. */
    open fun hasServerEndpoint(): Boolean = true

    /** Whether the profile may leave its server port unset. */
    open fun serverPortOptional(): Boolean = false

    /** Whether sing-box runs the profile as an endpoint rather than an outbound. */
    open fun isEndpoint(): Boolean = false

    /** Whether [stripCredentials] removes anything. */
    open fun supportsCredentialStrip(): Boolean = false

    /** Clears the secrets and local file paths, for a profile shared without them. */
    open fun stripCredentials() {
    }
}
