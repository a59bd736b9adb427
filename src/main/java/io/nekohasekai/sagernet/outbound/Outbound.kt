package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.common.DialFields
import io.nekohasekai.sagernet.outbound.common.Multiplex
import io.nekohasekai.sagernet.outbound.common.Tls
import io.nekohasekai.sagernet.outbound.common.Transport
import io.nekohasekai.sagernet.outbound.common.XrayStreamSetting
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.vtr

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

    /** The sub-models; each is used only where the matching has…() holds (QUIC options live in the QUIC protocols). */
    open val tls: Tls = Tls()
    var transport = Transport()
    var dial = DialFields()
    var multiplex = Multiplex()

    open fun hasTls(): Boolean = false

    open fun hasTransport(): Boolean = false

    open fun hasQuic(): Boolean = false

    open fun hasMultiplex(): Boolean = false

    /** The Xray stream settings of an Xray profile; used only where [hasXrayStream] holds. */
    open val xrayStream: XrayStreamSetting get() = XrayStreamSetting()

    open fun hasXrayStream(): Boolean = false

    /** Reads a share link into this model; false when the link is not one this protocol reads. */
    open fun parseFromLink(link: String): Boolean = false

    /** Reads the base fields (tag, server, server_port); a subclass reads its own after this. */
    open fun parseFromJson(json: JsonObject): Boolean {
        if (json.contains("tag")) name = json.string("tag")
        if (json.contains("server")) server = json.string("server").trim()
        if (json.contains("server_port")) serverPort = json.int("server_port")
        dial.parseFromJson(json)
        if (hasTls() && json.isObject("tls")) tls.parseFromJson(json.obj("tls"))
        if (hasTransport() && json.isObject("transport")) transport.parseFromJson(json.obj("transport"))
        if (hasMultiplex() && json.isObject("multiplex")) multiplex.parseFromJson(json.obj("multiplex"))
        return true
    }

    /** The sing-box outbound of this profile; the error is empty on success. */
    open fun build(context: BuildContext): BuildResult {
        val json = JsonObject()
        json["type"] = type
        json.merge(baseBuild(context))
        return BuildResult(json)
    }

    /**
     * The base fields of a built outbound: the tag, the server and port when it has one, the dial
     * fields and the sub-model blocks the protocol has.
     */
    open fun baseBuild(context: BuildContext): JsonObject {
        val json = JsonObject()
        if (name.isNotEmpty()) json["tag"] = name
        if (hasServerEndpoint()) {
            json["server"] = server
            json["server_port"] = serverPort
        }
        json.merge(dial.build(context))
        if (hasTransport()) transport.exportToJson().takeIf { it.isNotEmpty() }?.let { json["transport"] = it }
        if (hasTls()) tls.build(context).takeIf { it.isNotEmpty() }?.let {
            json["tls"] = io.nekohasekai.sagernet.outbound.common.tlsForTransport(it, transport.type.takeIf { hasTransport() } ?: "")
        }
        if (hasMultiplex()) multiplex.build(context).takeIf { it.isNotEmpty() }?.let { json["multiplex"] = it }
        return json
    }

    /** [build] after [validate]: the first error, if any, fails the build. */
    fun buildChecked(context: BuildContext): BuildResult {
        val issues = ArrayList<Issue>()
        validate(issues, context)
        val error = issues.firstOrNull { it.severity == Severity.Error }
        if (error != null) return BuildResult(JsonObject(), "${error.field}: ${error.message}")
        return build(context)
    }

    /**
     * Adds the problems of the profile to [issues]: the server and port, and the sub-models the
     * protocol has. A subclass adds its own after this.
     */
    open fun validate(issues: MutableList<Issue>, context: BuildContext) {
        if (hasServerEndpoint()) {
            addIssue(issues, Severity.Error, "server", Validation.host(server), server)
            if (!serverPortOptional() || serverPort != 0) {
                addIssue(issues, Severity.Error, "serverPort", Validation.port(serverPort.toString()), serverPort.toString())
            }
        }
        dial.validate(issues)
        if (hasTls()) tls.validate(issues)
        if (hasTransport()) transport.validate(issues, if (hasTls()) tls else null)
        if (hasTls() && tls.enabled && context.fragmentImplementation == "custom" &&
            OutboundChecks.customFragmentApplies(this, context)
        ) {
            addIssue(issues, Severity.Error, "tls.fragment", OutboundChecks.fragmentSettingsError(context))
        }
    }

    /**
     * Clears what only makes sense on the device that made the profile (local file paths, bound
     * interfaces), reporting each removal as a warning.
     */
    open fun stripForeignState(report: MutableList<Issue>) {
        if (dial.bind_interface.isNotEmpty()) {
            report.add(Issue(Severity.Warning, "dial.bind_interface", vtr(R.string.validation_foreign_state_removed), dial.bind_interface))
            dial.bind_interface = ""
        }
        if (hasTls() && tls.certificate_path.isNotEmpty()) {
            report.add(Issue(Severity.Warning, "tls.certificate_path", vtr(R.string.validation_foreign_state_removed), tls.certificate_path))
            tls.certificate_path = ""
        }
        if (hasTls() && tls.ech.config_path.isNotEmpty()) {
            report.add(Issue(Severity.Warning, "tls.ech.config_path", vtr(R.string.validation_foreign_state_removed), tls.ech.config_path))
            tls.ech.config_path = ""
        }
    }

    /** The stored JSON of the profile, which [parseFromJson] reads back. */
    open fun exportToJson(): JsonObject {
        val json = JsonObject()
        json["type"] = type
        json.merge(baseExportToJson())
        return json
    }

    /** The base fields of the stored JSON, as [baseBuild] without the global presets. */
    open fun baseExportToJson(): JsonObject {
        val json = JsonObject()
        if (name.isNotEmpty()) json["tag"] = name
        if (hasServerEndpoint()) {
            if (server.isNotEmpty()) json["server"] = server
            if (serverPort > 0) json["server_port"] = serverPort
        }
        json.merge(dial.exportToJson())
        if (hasTransport()) transport.exportToJson().takeIf { it.isNotEmpty() }?.let { json["transport"] = it }
        if (hasTls()) json["tls"] = tls.exportToJson()
        if (hasMultiplex()) multiplex.exportToJson().takeIf { it.isNotEmpty() }?.let { json["multiplex"] = it }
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
