/*
 * Holds an outbound's Xray stream settings and converts them between Xray's streamSettings JSON
 * (parseFromJson and exportToJson), share-link query pairs (parseFromLink and exportToLink), and
 * the runtime JSON that build derives from the export. Settings for every network and security sit
 * side by side, but each export writes only the block for the current network and security, so
 * values kept for unselected ones stay in the object and never reach the output. XHTTP's extra
 * block comes from xhttpJson for both JSON and link export. Link import re-reads the extra JSON
 * through a fresh instance's parseFromJson, so both inputs share one parser. validate appends
 * errors to the caller's list under keys prefixed "streamSetting.".
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.ParsedLink
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue

/**
 * The Xray "streamSettings" of an outbound: network (raw, ws, httpupgrade, grpc, kcp, xhttp,
 * xdrive), security (none, tls, reality) and their settings, and the finalmask. Stored and built
 * in Xray's own JSON layout.
 */
class XrayStreamSetting {

    class Tls {
        var serverName = ""
        var alpn: MutableList<String> = mutableListOf()
        var fingerprint = ""
        var pinnedPeerCertSha256 = ""
        var verifyPeerCertByName = ""
        var echConfigList = ""
        var cipherSuites = ""
    }

    class Reality {
        var serverName = ""
        var fingerprint = ""
        var password = ""
        var shortId = ""
        var spiderX = ""
    }

    class Ws {
        var path = ""
        var host = ""
        var headers: MutableList<String> = mutableListOf()
        /**
         * Early-data length split off a "?ed=" suffix of the path on import. It is appended back
         * to the path on export only when above 0.
         */
        var ed = 0
        var heartbeatPeriod = 0
    }

    class Grpc {
        var serviceName = ""
        var authority = ""
        var multiMode = false
    }

    class Xhttp {
        var host = ""
        var path = ""
        var mode = ""
        var headers: MutableList<String> = mutableListOf()
        /**
         * Kept as text because Xray accepts either a number or a range here. xhttpJson writes it
         * as a number when it parses as a Long and as a string otherwise.
         */
        var xPaddingBytes = ""
        var noGRPCHeader = false
        var noSSEHeader = false
        var scMaxEachPostBytes = ""
        var scMinPostsIntervalMs = ""
        var scMaxBufferedPosts = 0
        var scStreamUpServerSecs = ""
        var maxConcurrency = ""
        var maxConnections = ""
        var cMaxReuseTimes = ""
        var hMaxRequestTimes = ""
        var hMaxReusableSecs = ""
        var hKeepAlivePeriod = 0
        /**
         * Compact JSON text of extra.downloadSettings, empty when that key is not an object. It is
         * parsed again on export and left out when it does not parse as an object.
         */
        var downloadSettings = ""
    }

    /**
     * The defaults match what parseFromJson and parseFromLink store when type/network or security
     * is empty.
     */
    var network = "raw"
    var security = "none"
    val tls = Tls()
    val reality = Reality()
    val ws = Ws()
    var httpupgrade = XrayHttpUpgrade()
    val grpc = Grpc()
    var kcp = XrayKcp()
    val xhttp = Xhttp()
    var xdrive = XrayXDrive()
    var finalmask = JsonObject()
    var xdnsResolvers = ResolverSource()

    /** Whether the finalmask carries an XDNS mask. */
    val isXdns: Boolean get() = xrayFinalmaskHasXdns(finalmask)

    /**
     * Returns false on an empty object and leaves every field as it was. Otherwise the tls,
     * reality, ws, grpc and xhttp fields are reassigned from their sections. httpupgrade, kcp and
     * xdrive are parsed only when their key holds an object; if not, they keep their current
     * values.
     */
    fun parseFromJson(json: JsonObject): Boolean {
        if (json.isEmpty()) return false
        network = normalizeXrayNetwork(json.string("network").ifEmpty { "raw" })
        security = json.string("security").lowercase().ifEmpty { "none" }
        val t = json.obj("tlsSettings")
        tls.serverName = t.string("serverName")
        tls.alpn = tlsStrings(t, "alpn")
        tls.fingerprint = t.string("fingerprint")
        tls.pinnedPeerCertSha256 = t.string("pinnedPeerCertSha256")
        tls.verifyPeerCertByName = t.string("verifyPeerCertByName")
        tls.echConfigList = t.string("echConfigList")
        tls.cipherSuites = t.string("cipherSuites")
        val r = json.obj("realitySettings")
        reality.serverName = r.string("serverName")
        reality.fingerprint = r.string("fingerprint")
        // Accepts the key under either name, preferring password when both are present.
        reality.password = r.string("password").ifEmpty { r.string("publicKey") }
        reality.shortId = r.string("shortId")
        reality.spiderX = r.string("spiderX")
        val w = json.obj("wsSettings")
        ws.path = w.string("path")
        ws.host = w.string("host")
        ws.headers = JsonValues.objectToPairList(w.obj("headers"))
        ws.heartbeatPeriod = w.int("heartbeatPeriod")
        // For example, "/chat?ed=2048" becomes path "/chat" with ed taken from "2048" through
        // QtStrings.toInt. Any later "?ed=" stays in the number text.
        if ("?ed=" in ws.path) {
            ws.ed = QtStrings.toInt(ws.path.substringAfter("?ed="))
            ws.path = ws.path.substringBefore("?ed=")
        }
        if (json.isObject("httpupgradeSettings")) httpupgrade.parseFromJson(json.obj("httpupgradeSettings"))
        val g = json.obj("grpcSettings")
        grpc.serviceName = g.string("serviceName")
        grpc.authority = g.string("authority")
        grpc.multiMode = g.bool("multiMode")
        if (json.isObject("kcpSettings")) kcp.parseFromJson(json.obj("kcpSettings"))
        val x = json.obj("xhttpSettings")
        xhttp.host = x.string("host")
        xhttp.path = x.string("path")
        xhttp.mode = x.string("mode")
        val extra = x.obj("extra")
        xhttp.headers = JsonValues.objectToPairList(extra.obj("headers"))
        xhttp.xPaddingBytes = extra.variantString("xPaddingBytes")
        xhttp.noGRPCHeader = extra.bool("noGRPCHeader")
        xhttp.noSSEHeader = extra.bool("noSSEHeader")
        xhttp.scMaxEachPostBytes = extra.variantString("scMaxEachPostBytes")
        xhttp.scMinPostsIntervalMs = extra.variantString("scMinPostsIntervalMs")
        xhttp.scMaxBufferedPosts = extra.int("scMaxBufferedPosts")
        xhttp.scStreamUpServerSecs = extra.variantString("scStreamUpServerSecs")
        val mux = extra.obj("xmux")
        xhttp.maxConcurrency = mux.variantString("maxConcurrency")
        xhttp.maxConnections = mux.variantString("maxConnections")
        xhttp.cMaxReuseTimes = mux.variantString("cMaxReuseTimes")
        xhttp.hMaxRequestTimes = mux.variantString("hMaxRequestTimes")
        xhttp.hMaxReusableSecs = mux.variantString("hMaxReusableSecs")
        xhttp.hKeepAlivePeriod = mux.int("hKeepAlivePeriod")
        // Stored as compact text so the field stays a plain string and round-trips through
        // xhttpJson.
        xhttp.downloadSettings = if (extra.isObject("downloadSettings")) extra.obj("downloadSettings").toCompact() else ""
        if (json.isObject("xdriveSettings")) xdrive.parseFromJson(json.obj("xdriveSettings"))
        finalmask = json.obj("finalmask").copy()
        return true
    }

    /**
     * network and security are always written. Other keys come only from the block that matches
     * them, and most are omitted when empty or unset.
     */
    fun exportToJson(): JsonObject {
        val json = JsonObject()
        json["network"] = network
        json["security"] = security
        // Any security other than tls or reality, "none" included, adds no settings block.
        when (security) {
            "tls" -> json["tlsSettings"] = JsonObject().apply {
                if (tls.serverName.isNotEmpty()) this["serverName"] = tls.serverName
                if (tls.alpn.isNotEmpty()) this["alpn"] = JsonValues.stringArray(tls.alpn)
                if (tls.fingerprint.isNotEmpty()) this["fingerprint"] = tls.fingerprint
                if (tls.pinnedPeerCertSha256.isNotEmpty()) this["pinnedPeerCertSha256"] = tls.pinnedPeerCertSha256
                if (tls.verifyPeerCertByName.isNotEmpty()) this["verifyPeerCertByName"] = tls.verifyPeerCertByName
                if (tls.echConfigList.isNotEmpty()) this["echConfigList"] = tls.echConfigList
                if (tls.cipherSuites.isNotEmpty()) this["cipherSuites"] = tls.cipherSuites
            }
            "reality" -> json["realitySettings"] = JsonObject().apply {
                // Reality serverName and password are written even when empty, unlike the optional
                // reality keys below.
                this["serverName"] = reality.serverName
                if (reality.fingerprint.isNotEmpty()) this["fingerprint"] = reality.fingerprint
                this["password"] = reality.password
                if (reality.shortId.isNotEmpty()) this["shortId"] = reality.shortId
                if (reality.spiderX.isNotEmpty()) this["spiderX"] = reality.spiderX
            }
        }
        when (network) {
            "ws" -> json["wsSettings"] = JsonObject().apply {
                // Puts back the suffix that parseFromJson split off, for example path "/chat" with
                // ed 2048 gives "/chat?ed=2048".
                this["path"] = if (ws.ed > 0) "${ws.path}?ed=${ws.ed}" else ws.path
                if (ws.host.isNotEmpty()) this["host"] = ws.host
                if (ws.headers.isNotEmpty()) this["headers"] = JsonValues.pairListToObject(ws.headers)
                if (ws.heartbeatPeriod > 0) this["heartbeatPeriod"] = ws.heartbeatPeriod
            }
            "httpupgrade" -> json["httpupgradeSettings"] = httpupgrade.exportToJson()
            "grpc" -> json["grpcSettings"] = JsonObject().apply {
                this["serviceName"] = grpc.serviceName
                if (grpc.authority.isNotEmpty()) this["authority"] = grpc.authority
                if (grpc.multiMode) this["multiMode"] = true
            }
            "kcp" -> json["kcpSettings"] = kcp.exportToJson()
            "xhttp" -> json["xhttpSettings"] = xhttpJson()
            "xdrive" -> json["xdriveSettings"] = xdrive.exportToJson()
        }
        if (finalmask.isNotEmpty()) json["finalmask"] = finalmask.copy()
        return json
    }

    /**
     * Shared by exportToJson and the extra query item of exportToLink, so both forms carry the
     * same extra object.
     */
    private fun xhttpJson(): JsonObject {
        val o = JsonObject()
        if (xhttp.host.isNotEmpty()) o["host"] = xhttp.host
        // An empty path is exported as "/".
        o["path"] = xhttp.path.ifEmpty { "/" }
        if (xhttp.mode.isNotEmpty()) o["mode"] = xhttp.mode
        val extra = JsonObject()
        if (xhttp.headers.isNotEmpty()) extra["headers"] = JsonValues.pairListToObject(xhttp.headers)
        // Skips empty values. "100" is written as the number 100, while "100-1000" fails
        // toLongOrNull and is written as the string "100-1000".
        fun range(key: String, value: String, into: JsonObject) {
            if (value.isEmpty()) return
            into[key] = value.toLongOrNull() ?: value
        }
        range("xPaddingBytes", xhttp.xPaddingBytes, extra)
        if (xhttp.noGRPCHeader) extra["noGRPCHeader"] = true
        if (xhttp.noSSEHeader) extra["noSSEHeader"] = true
        range("scMaxEachPostBytes", xhttp.scMaxEachPostBytes, extra)
        range("scMinPostsIntervalMs", xhttp.scMinPostsIntervalMs, extra)
        if (xhttp.scMaxBufferedPosts > 0) extra["scMaxBufferedPosts"] = xhttp.scMaxBufferedPosts
        range("scStreamUpServerSecs", xhttp.scStreamUpServerSecs, extra)
        val mux = JsonObject()
        range("maxConcurrency", xhttp.maxConcurrency, mux)
        range("maxConnections", xhttp.maxConnections, mux)
        range("cMaxReuseTimes", xhttp.cMaxReuseTimes, mux)
        range("hMaxRequestTimes", xhttp.hMaxRequestTimes, mux)
        range("hMaxReusableSecs", xhttp.hMaxReusableSecs, mux)
        // Written for any non-zero value, negatives included. scMaxBufferedPosts above is written
        // only when positive.
        if (xhttp.hKeepAlivePeriod != 0) mux["hKeepAlivePeriod"] = xhttp.hKeepAlivePeriod
        // xmux and extra are attached only when something was put into them, so a default XHTTP
        // setting yields no extra key.
        if (mux.isNotEmpty()) extra["xmux"] = mux
        JsonInput.parseObjectOrNull(xhttp.downloadSettings)?.let { extra["downloadSettings"] = it }
        if (extra.isNotEmpty()) o["extra"] = extra
        return o
    }

    /** The streamSettings Xray reads: the stored ones, the global uTLS fingerprint filling an unset one. */
    fun build(context: BuildContext): JsonObject {
        // Starts from the stored form, then adds values that exist only at build time.
        val json = exportToJson()
        if (security == "tls" && tls.fingerprint.isEmpty() && context.utlsFingerprint.isNotEmpty()) {
            // The changed object is assigned back under tlsSettings so the fingerprint reaches the
            // output. A fingerprint already stored on the profile takes precedence over the
            // context one.
            json.obj("tlsSettings").also { it["fingerprint"] = context.utlsFingerprint; json["tlsSettings"] = it }
        }
        // Independent of the fingerprint step, so both keys can be added to the same tlsSettings.
        if (security == "tls" && context.skipCert) {
            json.obj("tlsSettings").also { it["allowInsecure"] = true; json["tlsSettings"] = it }
        }
        // Replaces the exported xdrive block with the context-aware build.
        if (network == "xdrive") json["xdriveSettings"] = xdrive.build(context)
        return json
    }

    /** Reads type/security/sni/fp/pbk/sid/spx/alpn/path/host/serviceName/mode/extra of a link. */
    fun parseFromLink(url: ParsedLink): Boolean {
        // Unlike parseFromJson, this assigns only the fields of the chosen security and network,
        // so all other fields keep their previous values. It always returns true.
        val q = url.query
        network = normalizeXrayNetwork(q.value("type").ifEmpty { "raw" })
        // A type of "tcp" is stored as "raw", the inverse of the mapping in exportToLink.
        if (network == "tcp") network = "raw"
        security = q.value("security").lowercase().ifEmpty { "none" }
        // A security of "xtls" is read as "tls".
        if (security == "xtls") security = "tls"
        val sni = q.value("sni")
        val fp = q.value("fp")
        if (security == "reality") {
            reality.serverName = sni
            reality.fingerprint = fp
            // Takes pbk, falling back to a password query item.
            reality.password = q.value("pbk").ifEmpty { q.value("password") }
            reality.shortId = q.value("sid")
            reality.spiderX = q.valueFully("spx")
        } else if (security == "tls") {
            tls.serverName = sni
            tls.fingerprint = fp
            // alpn is replaced only when the key is present. "h2, ,http/1.1" becomes [h2,
            // http/1.1] after trimming and dropping empty entries.
            if (q.has("alpn")) tls.alpn = q.value("alpn").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
            tls.echConfigList = q.value("ech")
            tls.pinnedPeerCertSha256 = q.value("pcs")
        }
        when (network) {
            "ws" -> {
                ws.host = q.value("host")
                ws.path = q.valueFully("path")
                if ("?ed=" in ws.path) {
                    ws.ed = QtStrings.toInt(ws.path.substringAfter("?ed="))
                    ws.path = ws.path.substringBefore("?ed=")
                }
            }
            "httpupgrade" -> httpupgrade.parseFromLink(url)
            "grpc" -> {
                grpc.serviceName = q.value("serviceName")
                grpc.authority = q.value("authority")
                // Only the exact value "multi" turns multiMode on, and exportToLink writes it back
                // the same way.
                grpc.multiMode = q.value("mode") == "multi"
            }
            "kcp" -> kcp.parseFromLink(url)
            "xhttp" -> {
                xhttp.host = q.value("host")
                xhttp.path = q.valueFully("path")
                xhttp.mode = q.value("mode")
                // When extra is absent or not a JSON object, the XHTTP extra fields keep their
                // previous values.
                JsonInput.parseObjectOrNull(q.valueFully("extra"))?.let { extra ->
                    val settings = JsonObject()
                    settings["xhttpSettings"] = jsonWith("extra", extra)
                    val reread = XrayStreamSetting()
                    reread.network = "xhttp"
                    // Wraps extra as {"network":"xhttp","xhttpSettings":{"extra":...}} so
                    // parseFromJson reads it with the same key layout as stored JSON.
                    reread.parseFromJson(jsonWith("network", "xhttp").also { it.merge(settings) })
                    val keep = Triple(xhttp.host, xhttp.path, xhttp.mode)
                    // copyXhttp copies only the extra-derived fields from the re-read instance, so
                    // host, path and mode keep their query values.
                    copyXhttp(reread.xhttp)
                    xhttp.host = keep.first
                    xhttp.path = keep.second
                    xhttp.mode = keep.third
                }
            }
        }
        return true
    }

    private fun jsonWith(key: String, value: Any?) = JsonObject().also { it[key] = value }

    /**
     * Copies every Xhttp field except host, path and mode. The headers list is assigned rather
     * than copied, so both instances share it.
     */
    private fun copyXhttp(from: Xhttp) {
        xhttp.headers = from.headers
        xhttp.xPaddingBytes = from.xPaddingBytes
        xhttp.noGRPCHeader = from.noGRPCHeader
        xhttp.noSSEHeader = from.noSSEHeader
        xhttp.scMaxEachPostBytes = from.scMaxEachPostBytes
        xhttp.scMinPostsIntervalMs = from.scMinPostsIntervalMs
        xhttp.scMaxBufferedPosts = from.scMaxBufferedPosts
        xhttp.scStreamUpServerSecs = from.scStreamUpServerSecs
        xhttp.maxConcurrency = from.maxConcurrency
        xhttp.maxConnections = from.maxConnections
        xhttp.cMaxReuseTimes = from.cMaxReuseTimes
        xhttp.hMaxRequestTimes = from.hMaxRequestTimes
        xhttp.hMaxReusableSecs = from.hMaxReusableSecs
        xhttp.hKeepAlivePeriod = from.hKeepAlivePeriod
        xhttp.downloadSettings = from.downloadSettings
    }

    /** The query items of a share link. */
    fun exportToLink(): List<Pair<String, String>> = buildList {
        // "raw" is written as "tcp", matching the mapping parseFromLink reverses.
        add("type" to if (network == "raw") "tcp" else network)
        add("security" to security)
        when (security) {
            "tls" -> {
                if (tls.serverName.isNotEmpty()) add("sni" to tls.serverName)
                if (tls.fingerprint.isNotEmpty()) add("fp" to tls.fingerprint)
                if (tls.alpn.isNotEmpty()) add("alpn" to tls.alpn.joinToString(","))
                if (tls.echConfigList.isNotEmpty()) add("ech" to tls.echConfigList)
                if (tls.pinnedPeerCertSha256.isNotEmpty()) add("pcs" to tls.pinnedPeerCertSha256)
            }
            "reality" -> {
                if (reality.serverName.isNotEmpty()) add("sni" to reality.serverName)
                if (reality.fingerprint.isNotEmpty()) add("fp" to reality.fingerprint)
                // pbk is always added, even when empty.
                add("pbk" to reality.password)
                if (reality.shortId.isNotEmpty()) add("sid" to reality.shortId)
                if (reality.spiderX.isNotEmpty()) add("spx" to reality.spiderX)
            }
        }
        when (network) {
            "ws" -> {
                if (ws.host.isNotEmpty()) add("host" to ws.host)
                add("path" to if (ws.ed > 0) "${ws.path}?ed=${ws.ed}" else ws.path)
            }
            "httpupgrade" -> addAll(httpupgrade.exportToLink())
            "grpc" -> {
                // serviceName is always added, even when empty, as it is in exportToJson.
                add("serviceName" to grpc.serviceName)
                if (grpc.authority.isNotEmpty()) add("authority" to grpc.authority)
                if (grpc.multiMode) add("mode" to "multi")
            }
            "kcp" -> addAll(kcp.exportToLink())
            "xhttp" -> {
                if (xhttp.host.isNotEmpty()) add("host" to xhttp.host)
                add("path" to xhttp.path.ifEmpty { "/" })
                if (xhttp.mode.isNotEmpty()) add("mode" to xhttp.mode)
                // The same extra object exportToJson nests, sent as compact JSON text, for example
                // {"xmux":{"maxConnections":4}}. It is omitted when empty.
                xhttpJson().obj("extra").takeIf { it.isNotEmpty() }?.let { add("extra" to it.toCompact()) }
            }
        }
    }

    /**
     * Each XrayChecks result goes to addIssue as an Error under "streamSetting.<field>", with the
     * checked value where one is passed. The network, security and reality-network checks run for
     * every setting; the others run only for the matching security or network.
     */
    fun validate(issues: MutableList<Issue>) {
        fun check(field: String, message: String, value: String = "") =
            addIssue(issues, Severity.Error, "streamSetting.$field", message, value)
        check("network", XrayChecks.xrayNetwork(network), network)
        check("security", XrayChecks.xraySecurity(security), security)
        check("security", XrayChecks.xrayRealityNetwork(security, network), security)
        if (security == "tls") {
            check("tls.fingerprint", XrayChecks.xrayFingerprint(tls.fingerprint, false), tls.fingerprint)
            check("tls.pinnedPeerCertSha256", XrayChecks.xrayPinnedSha256(tls.pinnedPeerCertSha256), tls.pinnedPeerCertSha256)
            check("tls.cipherSuites", XrayChecks.xrayCipherSuites(tls.cipherSuites), tls.cipherSuites)
        }
        if (security == "reality") {
            check("reality.fingerprint", XrayChecks.xrayFingerprint(reality.fingerprint, true), reality.fingerprint)
            check("reality.spiderX", XrayChecks.xraySpiderX(reality.spiderX), reality.spiderX)
        }
        if (network == "xhttp") {
            check("xhttp.mode", XrayChecks.xrayXHTTPMode(xhttp.mode), xhttp.mode)
            check("xhttp.xPaddingBytes", XrayChecks.xrayXPaddingBytes(xhttp.xPaddingBytes), xhttp.xPaddingBytes)
            // The check takes both xmux values at once and reports under the cMaxReuseTimes key
            // without a value.
            check("xhttp.cMaxReuseTimes", XrayChecks.xrayXmuxExclusive(xhttp.cMaxReuseTimes, xhttp.hMaxRequestTimes))
        }
    }
}

/** [upgradeXrayFinalmask] called on the finalmask itself. */
@JvmName("upgradeXrayFinalmaskOf")
fun JsonObject.upgradeXrayFinalmask(): Boolean = upgradeXrayFinalmask(this)

/** [xrayFinalmaskHasXdns] called on the finalmask itself. */
@JvmName("xrayFinalmaskHasXdnsOf")
fun JsonObject.xrayFinalmaskHasXdns(): Boolean = xrayFinalmaskHasXdns(this)
