/*
 * Reads, checks and rewrites Xray stream-settings JSON: it turns Clash xhttp download options into
 * an Xray download leg, edits the sockopt and TLS objects of the main stream and of that leg,
 * upgrades finalmask arrays, and validates download endpoints and xdns settings. Keys are matched
 * case-insensitively in sortedKeys order through xrayKeysNamed, and the last match wins in
 * xrayLast. xrayEditLive drops every holder up to the last explicit null, passes the remaining
 * object holders as XrayNode lists with dotted paths, and can create an empty object on the last
 * node. The download leg is reached through xhttpSettings (or splithttpSettings), then the last
 * "extra" object if there is one, then downloadSettings.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonNull
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.outbound.link.LinkQuery
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.vtr
import java.util.Locale

/**
 * Canonical network names; normalizeXrayNetwork maps "tcp", "websocket", "mkcp" and "splithttp"
 * onto four of these.
 */
val xrayNetworks: List<String> = listOf("raw", "xhttp", "ws", "httpupgrade", "grpc", "kcp", "xdrive")

val xrayXDriveServices: List<String> = listOf("google-drive", "s3", "template", "local")

val xrayXhttpModes: List<String> = listOf("auto", "packet-up", "stream-up", "stream-one")

val xrayXhttpMetaPlacements: List<String> = listOf("", "path", "cookie", "header", "query")

val xrayXhttpUplinkDataPlacements: List<String> = listOf("", "auto", "body", "cookie", "header")

val xrayXhttpUplinkMethods: List<String> = listOf("", "POST", "PUT", "PATCH", "GET")

internal val XRAY_STREAM_FINGERPRINTS: Set<String> = setOf(
    "chrome", "firefox", "safari", "ios", "android", "edge", "360", "qq", "random", "randomized",
    "randomizednoalpn", "unsafe", "hellofirefox_120", "hellofirefox_148", "hellochrome_120", "hellochrome_131",
    "hellochrome_133", "helloios_13", "helloios_14", "helloedge_106", "hellosafari_26_3", "hello360_11_0",
    "helloqq_11_1", "hellogolang", "hellorandomized", "hellorandomizedalpn", "hellorandomizednoalpn",
    "hellofirefox_auto", "hellofirefox_55", "hellofirefox_56", "hellofirefox_63", "hellofirefox_65",
    "hellofirefox_99", "hellofirefox_102", "hellofirefox_105", "hellochrome_auto", "hellochrome_58",
    "hellochrome_62", "hellochrome_70", "hellochrome_72", "hellochrome_83", "hellochrome_87", "hellochrome_96",
    "hellochrome_100", "hellochrome_102", "hellochrome_106_shuffle", "helloios_auto", "helloios_11_1",
    "helloios_12_1", "helloandroid_11_okhttp", "helloedge_85", "helloedge_auto", "hellosafari_16_0",
    "hellosafari_auto", "hello360_auto", "hello360_7_5", "helloqq_auto", "hellochrome_100_psk",
    "hellochrome_112_psk_shuf", "hellochrome_114_padding_psk_shuf", "hellochrome_115_pq", "hellochrome_115_pq_psk",
    "hellochrome_120_pq"
)

internal val XRAY_SESSION_ID_TABLES: Map<String, String> = mapOf("ALPHABET" to "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "Alphabet" to "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", "BASE36" to "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ", "Base62" to "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", "HEX" to "0123456789ABCDEF", "alphabet" to "abcdefghijklmnopqrstuvwxyz", "base36" to "0123456789abcdefghijklmnopqrstuvwxyz", "hex" to "0123456789abcdef", "number" to "0123456789")

/**
 * Idle time in seconds that xrayTcpKeepAliveDefaults writes only when neither an idle nor an
 * interval value is already set.
 */
private const val XRAY_TCP_KEEPALIVE_IDLE_S: Long = 120

private const val XRAY_UINT32_MAX: Long = 4294967295L

/**
 * Header names accepted after the "header-" prefix of old mask types in xrayUpgradeMkcpMask.
 */
private val XRAY_MKCP_HEADERS: List<String> = listOf("dns", "dtls", "srtp", "utp", "wechat", "wireguard")

/**
 * Maps the suffix after the last ':' of a legacy xdns domain to a DNS record type code; an absent
 * suffix gets the same code as "txt", and any other suffix makes xrayLegacyXdnsDomain return null.
 */
private val XRAY_LEGACY_XDNS_TYPES: Map<String, Int> = mapOf("" to 16, "txt" to 16, "a" to 1, "aaaa" to 28)

/**
 * Link header names kept unchanged as mask header names; "wechat" is left out, so only
 * "wechat-video" maps to it in xrayKcpLegacyHeader.
 */
private val XRAY_KCP_SAME_HEADERS: List<String> = listOf("dns", "dtls", "srtp", "utp", "wireguard")

/**
 * Matches a non-empty string of lowercase ASCII letters, digits, dots and hyphens only.
 */
internal val XRAY_S3_DNS_BUCKET: Regex = Regex("^[a-z0-9.-]+$")

/**
 * Sets sockopt.interface on the download leg unless some live sockopt there already has a
 * non-empty interface. An empty value does nothing, and because create is false a config with no
 * streamSettings is left unchanged.
 */
fun bindXrayDownloadLeg(json: JsonObject, value: String) {
    if (value.isEmpty()) return
    xrayEditLive(xrayRoot(json), "streamSettings", false) { bindXrayDownloadLegNested(value, it) }
}

private fun bindXrayDownloadLegNested(value: String, nodes: List<XrayNode>) {
    xrayEditDownloadLeg(nodes) { bindXrayDownloadLegInterface(value, it) }
}

private fun bindXrayDownloadLegInterface(value: String, nodes: List<XrayNode>) {
    // One-element array so the lambda can report back whether a non-empty string interface already
    // exists; a non-string value counts as absent.
    val set = BooleanArray(1)
    xrayEditLive(nodes, "sockopt", false) { set[0] = xrayLast(it, "interface", false).first
            as? String ?: "" != "" }
    // xraySetSockopt creates a sockopt object on the last leg node when none is live, then writes
    // the interface there.
    if (!set[0]) xraySetSockopt(nodes, "interface", value)
}

/**
 * Builds an Xray download leg from the Clash proxy's xhttp-opts.download-settings, falling back to
 * top-level proxy fields for server, port, SNI, fingerprint, ALPN, pin, host and path. The json
 * argument is the extra object under construction: it is mutated (downloadSettings removed,
 * headers, padding and xmux added) and stored as xhttpSettings.extra only when it ends up
 * non-empty.
 */
internal fun clashDownloadSettings(proxy: ClashProxy, json: JsonObject): JsonObject {
    val result = JsonObject()
    val download = proxy.obj("xhttp-opts").obj("download-settings")
    // Reads top-level values inside unreported, so a bad top-level tls or port raises no
    // diagnostic from this function; only download-settings fields do.
    val tls = unreported { proxy.bool("tls") }
    val address = Hosts.toAceHost(
        (if (download.present("server")) download.string("server")
        else proxy.string("server")).trim()
    )
    if (address.isNotEmpty()) result["address"] = address
    result["port"] =
        if (download.present("port")) download.int("port") else unreported { proxy.int("port") }
    result["network"] = "xhttp"
    var reality = proxy.obj("reality-opts")
    // Computed from the top-level reality-opts before the reassignment below, so it records
    // whether the parent itself is TLS with a REALITY public key.
    val realityKeyed = tls && reality.string("public-key").isNotEmpty()
    // The download's own reality-opts wins; without it the top-level one is inherited only when
    // top-level tls is on, otherwise an empty object leaves realityKey empty and the REALITY
    // branch is skipped.
    if (download.present("reality-opts")) reality = download.obj("reality-opts") else if (!tls) reality =
        ClashProxy(JsonObject())
    // SNI order: download servername, then top-level servername, then top-level sni.
    val sni = (if (download.present("servername")) download.string("servername")
    else proxy.string("servername").ifEmpty {
        proxy.string("sni")
    }).trim()
    val presentFingerprint = download.present("client-fingerprint")
    val fingerprint =
        if (presentFingerprint) download.string("client-fingerprint") else proxy.string("client-fingerprint")
    val realityKey = reality.string("public-key")
    if (realityKey.isNotEmpty()) {
        result["security"] = "reality"
        val settings = JsonObject()
        settings["show"] = false
        if (sni.isNotEmpty()) settings["serverName"] = Hosts.toAceHost(sni)
        // In the REALITY branch a value for which isClashNoFingerprint holds leaves fingerprint
        // unset, and a resolved "unsafe" in any letter case is dropped too.
        if (!isClashNoFingerprint(fingerprint)) {
            val known = clashKnownFingerprint(
                fingerprint, presentFingerprint, tls, realityKeyed, true
            )
            if (known.isNotEmpty() && !known.lowercase(Locale.ROOT).equals("unsafe")) settings["fingerprint"] =
                known
        }
        val realityShortId = reality.string("short-id").trim()
        val publicKey: String
        // Key and short-id errors are reported only when the download has its own reality-opts; an
        // inherited key is imported inside unreported so it yields no diagnostics here.
        if (download.present("reality-opts")) {
            publicKey =
                importRealityPublicKey(realityKey, "xhttp-opts.download-settings.reality-opts.public-key")
            val issue = TlsChecks.realityPublicKey(publicKey, true)
            if (issue.isNotEmpty()) ParseDiag.error(
                "xhttp-opts.download-settings.reality-opts.public-key",
                issue
            )
            val shortIdIssue = TlsChecks.realityShortId(realityShortId)
            if (shortIdIssue.isNotEmpty()) ParseDiag.error(
                "xhttp-opts.download-settings.reality-opts.short-id",
                shortIdIssue
            )
        } else {
            publicKey =
                unreported { importRealityPublicKey(realityKey, "xhttp-opts.download-settings.reality-opts.public-key") }
        }
        settings["publicKey"] = publicKey
        if (realityShortId.isNotEmpty()) settings["shortId"] = realityShortId
        result["realitySettings"] = settings
    } else if (if (download.present("tls")) download.bool("tls") else tls) {
        result["security"] = "tls"
        val settings = JsonObject()
        if (sni.isNotEmpty()) settings["serverName"] = Hosts.toAceHost(sni)
        val alpn = JsonArray()
        // The download's alpn is used only when it is a string or an array; entries are trimmed
        // and blanks dropped, so an all-blank list writes no alpn key.
        val source =
            if (download.node.isString("alpn") || download.node.isArray("alpn")) download.strings(
                "alpn"
            )
            else proxy.strings("alpn")
        for (value in source) {
            val item = value.trim()
            if (item.isNotEmpty()) alpn.add(item)
        }
        if (alpn.isNotEmpty()) settings["alpn"] = alpn
        // Unlike the REALITY branch, a value for which isClashNoFingerprint holds becomes "unsafe"
        // here.
        if (isClashNoFingerprint(fingerprint)) settings["fingerprint"] = "unsafe"
        else clashKnownFingerprint(fingerprint, presentFingerprint, tls, realityKeyed, false)
            .takeIf(String::isNotEmpty)
            ?.let { settings["fingerprint"] = it }
        val presentPinned = download.present("fingerprint")
        val pinned =
            (if (presentPinned) download.string("fingerprint") else proxy.string("fingerprint")).trim()
        if (pinned.isNotEmpty()) {
            settings["pinnedPeerCertSha256"] = pinned
            // direct is true when the parent is TLS without a REALITY key.
            val direct = tls && !realityKeyed
            val issue = XrayChecks.xrayPinnedSha256(pinned)
            // A bad pin is reported when it comes from download-settings, or when it is inherited
            // from a parent that is not direct TLS. Example: tls on, no REALITY key, pin only at
            // top level gives direct true and presentPinned false, so no error is raised here.
            if (issue.isNotEmpty() && (presentPinned || !direct)) ParseDiag.error(
                if (presentPinned) "xhttp-opts.download-settings.fingerprint" else "fingerprint",
                issue
            )
        }
        result["tlsSettings"] = settings
    }
    val stream = JsonObject()
    val host = if (download.present("host")) download.string("host") else proxy.obj("xhttp-opts")
        .string("host")
    if (host.isNotEmpty()) stream["host"] = Hosts.toAceHost(host)
    val path = if (download.present("path")) download.string("path") else proxy.obj("xhttp-opts")
        .string("path")
    if (path.isNotEmpty()) stream["path"] = path
    val mode = download.string("mode")
    // An empty or missing mode becomes "auto".
    stream["mode"] = mode.ifEmpty { "auto" }
    // Any downloadSettings key already in the extra object is removed before that object is stored
    // as this leg's extra.
    json.remove("downloadSettings")
    if (download.present("headers")) {
        val headers = JsonObject()
        // A Host header in any letter case is not copied into headers; it fills stream.host only
        // when no host is set yet and it is non-empty. If no other header remains, the headers key
        // is removed from the extra.
        for ((key, value) in download.stringMap("headers")) if (key.equals(
                "host", true
            )
        ) {
            if (!stream.contains("host") && value.isNotEmpty()) stream["host"] =
                Hosts.toAceHost(value)
        } else headers[key] = value
        if (headers.isEmpty()) json.remove("headers") else json["headers"] = headers
    }
    // Only a true flag is written; false leaves the key unset.
    if (download.bool("x-padding-obfs-mode")) json["xPaddingObfsMode"] = true
    listOf(
        "x-padding-key" to "xPaddingKey",
        "x-padding-header" to "xPaddingHeader",
        "x-padding-placement" to "xPaddingPlacement",
        "x-padding-method" to "xPaddingMethod",
    ).forEach { (source, target) ->
        download.string(source).takeIf(String::isNotEmpty)?.let { json[target] = it }
    }
    // Reuse settings are copied as strings, except the keep-alive period, which is turned into a
    // number by QtStrings.toLong.
    val reuse = download.obj("reuse-settings")
    val mux = JsonObject()
    listOf(
        "max-concurrency" to "maxConcurrency",
        "max-connections" to "maxConnections",
        "c-max-reuse-times" to "cMaxReuseTimes",
        "h-max-request-times" to "hMaxRequestTimes",
        "h-max-reusable-secs" to "hMaxReusableSecs",
    ).forEach { (source, target) ->
        reuse.string(source).takeIf(String::isNotEmpty)?.let { mux[target] = it }
    }
    reuse.string("h-keep-alive-period").takeIf(String::isNotEmpty)
        ?.let { mux["hKeepAlivePeriod"] = QtStrings.toLong(it) }
    if (mux.isNotEmpty()) json["xmux"] = mux
    // The extra is attached when it holds anything, including keys the caller put there before
    // this call.
    if (json.isNotEmpty()) stream["extra"] = json
    result["xhttpSettings"] = stream
    return result
}

/**
 * Returns the trimmed fingerprint when it passes XrayChecks.xrayFingerprint under strict,
 * otherwise "". The failure goes to acceptOptional when the value came from download-settings,
 * when top-level tls is off, or when it passes the check with strict equal to realityKeyed; in all
 * other cases it is dropped without a report.
 */
private fun clashKnownFingerprint(
    value: String,
    present: Boolean,
    tls: Boolean,
    realityKeyed: Boolean,
    strict: Boolean,
): String {
    val trimmed = value.trim()
    val issue = XrayChecks.xrayFingerprint(trimmed, strict)
    if (issue.isEmpty()) return trimmed
    if (present || !tls || XrayChecks.xrayFingerprint(trimmed, realityKeyed).isEmpty()) acceptOptional(
        if (present) "xhttp-opts.download-settings.client-fingerprint" else "client-fingerprint",
        issue,
        trimmed,
    )
    return ""
}

private fun isHexAscii(c: Char): Boolean = (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')

/**
 * Lowercases with Locale.ROOT and maps the four aliases; any other name is returned lowercased,
 * unchanged otherwise.
 */
fun normalizeXrayNetwork(network: String): String = when (network.lowercase(Locale.ROOT)) {
    "tcp" -> "raw"
    "websocket" -> "ws"
    "mkcp" -> "kcp"
    "splithttp" -> "xhttp"
    else -> network.lowercase(Locale.ROOT)
}

/**
 * Creates streamSettings and sockopt if missing, then adds the default keep-alive idle to the main
 * sockopt and to the download leg's sockopt; the leg's settings object itself is never created
 * here.
 */
fun relaxXrayTcpKeepAlive(json: JsonObject) {
    xrayEditLive(xrayRoot(json), "streamSettings", true, ::relaxXrayTcpKeepAliveNodes)
}

private fun relaxXrayTcpKeepAliveNodes(nodes: List<XrayNode>) {
    xrayTcpKeepAliveIn(nodes)
    xrayEditDownloadLeg(nodes) { xrayTcpKeepAliveIn(it) }
}

/**
 * Writes dialerProxy = group into the main sockopt and the download leg's sockopt, creating
 * streamSettings and both sockopt objects as needed and replacing any case variant of the key.
 */
fun setXrayDialerProxy(json: JsonObject, group: String) {
    xrayEditLive(
        xrayRoot(json), "streamSettings", true,
    ) { setXrayDialerProxyNodes(group, it) }
}

private fun setXrayDialerProxyNodes(group: String, nodes: List<XrayNode>) {
    xraySetSockopt(nodes, "dialerProxy", group)
    xrayEditDownloadLeg(nodes) { setXrayDialerProxySockopt(group, it) }
}

private fun setXrayDialerProxySockopt(group: String, nodes: List<XrayNode>) {
    xraySetSockopt(nodes, "dialerProxy", group)
}

/**
 * Looks only at sockopt keys directly inside json, in any letter case, and removes dialerProxy and
 * domainStrategy from each object value; returns true if any key was removed.
 */
fun stripXrayDialerState(json: JsonObject): Boolean {
    var changed = false
    for (sockopt in xrayKeysNamed(json, "sockopt").mapNotNull {
        json[it] as? JsonObject
    }) if (xrayStripDialerKeys(sockopt)) changed =
        true
    return changed
}

/**
 * Walks every udp array, xdns mask, settings object and resolvers array, in any key case, removing
 * each masterKeyLog that is neither blank nor "none" and adding a warning for it. The path starts
 * with iat; for example udp mask 2, resolver 0 gives iat +
 * "udp[2].settings.resolvers[0].tlsConfig.masterKeyLog".
 */
fun stripXrayFinalmaskKeyLog(json: JsonObject, iat: String, issues: MutableList<Issue>): Boolean {
    var changed = false
    for (udpKey in xrayKeysNamed(json, "udp")) {
        val udp = json[udpKey] as? JsonArray ?: continue
        for ((maskIndex, mask) in udp.withIndex()) {
            if (xrayMaskType(mask) != "xdns") continue
            // The cast holds because xrayMaskType turns any non-object into an empty object, whose
            // type is "".
            val maskObject = mask as JsonObject
            for (settingsKey in xrayKeysNamed(maskObject, "settings")) {
                val settings = maskObject[settingsKey] as? JsonObject ?: continue
                for (resolversKey in xrayKeysNamed(settings, "resolvers")) {
                    val resolvers = settings[resolversKey] as? JsonArray ?: continue
                    for ((resolverIndex, item) in resolvers.withIndex()) {
                        val resolver = item as? JsonObject ?: continue
                        val at = buildString {
                            append(iat).append(udpKey).append('[').append(maskIndex).append("].")
                                .append(settingsKey).append('.').append(resolversKey).append('[')
                                .append(resolverIndex).append("].")
                        }
                        if (xrayStripResolverKeyLog(resolver, at, issues)) changed = true
                    }
                }
            }
        }
    }
    return changed
}

// Runs the block without reporting parse diagnostics.
private inline fun <T> unreported(block: () -> T): T {
    val scope = ParseDiag.Scope()
    try {
        return block()
    } finally {
        // The scope is closed even when the block throws, so diagnostics are never left
        // suppressed.
        scope.close()
    }
}

/**
 * For tcp and then udp: merges case-variant keys into the exact lowercase key, canonicalizes each
 * mask's type and settings keys, and for udp also converts old mKCP mask types to mkcp-legacy and
 * legacy xdns settings to the current form. The array is rebuilt only when some mask changed;
 * returns whether anything changed.
 */
fun upgradeXrayFinalmask(json: JsonObject): Boolean {
    var changed = false
    for (protocol in listOf("tcp", "udp")) {
        val keys = xrayKeysNamed(json, protocol)
        if (keys.isEmpty()) continue
        // Example: {"UDP": [...]} has keys ["UDP"], so its last value is moved under "udp".
        // Because nested is true, an explicit null as last value counts and then removes the key
        // entirely.
        if (keys != listOf(protocol)) {
            val value = xrayValue(json, protocol, true)
            xrayRemoveNamed(json, protocol)
            if (!xrayUnset(value)) json[protocol] = value
            changed = true
        }
        val masks = json[protocol] as? JsonArray ?: continue
        var rebuilt = false
        val converted = ArrayList<Any?>()
        for (value in masks) {
            val mask = value as? JsonObject
            if (mask == null) {
                converted.add(value)
                continue
            }
            // Each mask is copied, so an object entry is replaced only when a change was made;
            // non-object entries pass through untouched.
            var clean = mask.copy()
            var replaced = xrayCanonicalMask(clean)
            if (protocol == "udp") {
                val upgraded = xrayUpgradeMkcpMask(clean)
                if (upgraded != null) {
                    clean = upgraded
                    replaced = true
                }
                // Settings are copied first, so a failed xdns upgrade leaves the mask as it was.
                // The exact "type" key is valid here because xrayCanonicalMask has just rewritten
                // it lowercased.
                val settings = (clean["settings"] as? JsonObject)?.copy()
                if (clean["type"] == "xdns" && settings != null && xrayUpgradeXdnsSettings(settings)) {
                    clean["settings"] = settings
                    replaced = true
                }
            }
            if (replaced) {
                rebuilt = true
                converted.add(clean)
            } else converted.add(value)
        }
        if (rebuilt) {
            json[protocol] = xrayArrayOf(converted)
            changed = true
        }
    }
    return changed
}

/**
 * Does nothing without an existing streamSettings; otherwise sets useSystemCA on the main TLS
 * settings and the download leg's when their security is "tls".
 */
fun useXraySystemCA(json: JsonObject) {
    xrayEditLive(
        xrayRoot(json), "streamSettings", false, ::useXraySystemCANodes,
    )
}

private fun useXraySystemCANodes(nodes: List<XrayNode>) {
    xrayUseSystemCAIn(nodes)
    xrayEditDownloadLeg(nodes) { xrayUseSystemCAIn(it) }
}

/**
 * Lowers the reported security when the download leg is less protected than the main connection.
 * Returns security unchanged for an empty leg, Unknown level, a Verified leg or a private leg
 * address. Otherwise risk is None for a Plain leg and Weak for an Unverified one.
 */
fun withXrayDownloadLeg(
    security: SecurityInfo,
    parent: String,
    leg: List<JsonObject>,
): SecurityInfo {
    if (leg.isEmpty() || security.level == SecurityLevel.Unknown) return security
    val (protection, address) = xrayDownloadLegProtection(leg)
    if (protection == XrayLegProtection.Verified || Hosts.isPrivateHost(address)) return security
    val risk = if (protection == XrayLegProtection.Plain) SecurityLevel.None
    else SecurityLevel.Weak
    // Already dangerous with a non-private parent and a level at or below risk: the existing
    // verdict stays.
    if (security.isDangerous && !Hosts.isPrivateHost(parent) && security.level <= risk) return security
    // In every other case the label, level and flags are replaced even when the old level was
    // lower than risk.
    return security.copy(
        label = if (protection == XrayLegProtection.Plain) "Raw download"
        else "Insecure TLS download",
        level = risk,
        caVerified = false,
        compromised = true,
    )
}

/**
 * Accepts tab and characters from space upward, except DEL.
 */
internal fun xdriveHeaderValue(value: String): Boolean = value.all { it >= ' ' || it == '\t' } && '\u007F' !in value

/**
 * Rejects control characters, DEL and backslash, and needs every slash-separated segment non-empty
 * and not "." or "..". Examples: "a/b" passes, "a//b", "a/../b" and "" fail.
 */
internal fun xdriveS3Name(name: String): Boolean = name.all { it >= ' ' && it != '\u007F' && it != '\\' } &&
        name.split('/').all { it.isNotEmpty() && it != "." && it != ".." }

private fun xrayArrayOf(value: List<Any?>): JsonArray = JsonArray().also { json ->
    for (element in value) json.add(element)
}

/**
 * Moves the last type and settings under exact lowercase keys; a string type is lowercased. Type
 * uses nested false, so a null type is removed, while a null or missing settings key is removed.
 * Returns whether the object differs from its snapshot. Example: {"Type":"XDNS"} becomes
 * {"type":"xdns"} and returns true.
 */
private fun xrayCanonicalMask(mask: JsonObject): Boolean {
    val before = mask.copy()
    val type = xrayValue(mask, "type", false)
    val settings = xrayValue(mask, "settings", true)
    xrayRemoveNamed(mask, "type")
    xrayRemoveNamed(mask, "settings")
    if (type != null) mask["type"] = (type as? String)?.let(::xrayLower) ?: type
    if (!xrayUnset(settings)) mask["settings"] = settings
    return mask != before
}

/**
 * A set method takes precedence over network; the value is lowercased and matched against "xhttp"
 * and "splithttp".
 */
internal fun xrayDialsXhttp(nodes: List<XrayNode>): Boolean {
    val method = xrayLast(nodes, "method", true).first
    val resolved = if (xrayUnset(method))
        xrayLast(nodes, "network", true).first else method
    val network = resolved as? String ?: ""
    val value = xrayLower(network)
    return value == "xhttp" || value == "splithttp"
}

/**
 * Validates a download leg: its method or network must be xhttp or splithttp (an absent one counts
 * as "tcp", a non-string as ""), its address non-blank, and its port a whole number in 1..65535.
 * Issue paths fall back to the leg's path prefix plus the key when the key is missing.
 */
internal fun xrayDownloadEndpoint(issues: MutableList<Issue>, nodes: List<XrayNode>) {
    val parent = nodes.last().at
    val address = xrayLast(nodes, "address", true)
    val port = xrayLast(nodes, "port", false)
    val methodPair = xrayLast(nodes, "method", true)
    val methodValue = if (xrayUnset(methodPair.first))
        xrayLast(nodes, "network", true) else methodPair
    val method = methodValue.first
    val value =
        when (method) {
            is String -> xrayLower(method)
            else -> if (xrayUnset(method)) "tcp" else ""
        }
    if (value != "xhttp" && value != "splithttp") {
        issues.addIssue(
            Severity.Error,
            methodValue.second ?: "${parent}network",
            vtr(R.string.validation_xray_download_network),
            method as? String ?: "",
        )
    }
    if ((address.first as? String)?.trim().orEmpty().isEmpty()) issues.addIssue(
        Severity.Error,
        address.second ?: "${parent}address",
        vtr(R.string.validation_xray_download_address),
    )
    // Example: 443 and 443.0 pass, 443.5, 0 and a string "443" fail.
    if (when (val item = port.first) {
            is Long -> item !in 1L..65535L

            is Double -> item != kotlin.math.floor(item) || item !in 1.0..65535.0

            else -> true
        }
    ) issues.addIssue(
        Severity.Error,
        port.second ?: "${parent}port",
        vtr(R.string.validation_xray_download_port),
    )
}

/**
 * Works on a copy, so the holders that xrayEditLive removes and the returned objects never touch
 * json. It returns the live downloadSettings objects only when the main stream dials xhttp.
 */
fun xrayDownloadLeg(json: JsonObject): List<JsonObject> = buildList {
    xrayEditLive(
        xrayRoot(json.copy()), "streamSettings", false,
    ) { xrayDownloadLegFrom(this, it) }
}

private fun xrayDownloadLegFrom(result: MutableList<JsonObject>, nodes: List<XrayNode>) {
    if (!xrayDialsXhttp(nodes)) return
    xrayEditDownloadLeg(nodes) { xrayDownloadLegCollect(result, it) }
}

private fun xrayDownloadLegCollect(result: MutableList<JsonObject>, nodes: List<XrayNode>) {
    result.addAll(nodes.map(XrayNode::obj))
}

/**
 * Classifies a download leg and returns it with its last address: "reality" is Verified, any
 * security other than "tls" is Plain. TLS is Unverified only when allowInsecure is true and no
 * non-blank pin or verify name is set; otherwise it is Verified.
 */
fun xrayDownloadLegProtection(leg: List<JsonObject>): Pair<XrayLegProtection, String> {
    // Copies are used because xrayEditLive removes nulled holders, and the caller's leg must not
    // change.
    val nodes = leg.map { XrayNode(it.copy(), "") }
    val address = xrayLast(nodes, "address", true).first as? String ?: ""
    when (xrayLower(xrayLast(nodes, "security", false).first as? String ?: "")) {
        "reality" -> return XrayLegProtection.Verified to address
        "tls" -> Unit
        else -> return XrayLegProtection.Plain to address
    }
    val protection = BooleanArray(2)
    xrayEditLive(
        nodes, "tlsSettings", false,
    ) { xrayDownloadLegProtectionFrom(protection, it) }
    return (if (protection[0] && !protection[1]) XrayLegProtection.Unverified
    else XrayLegProtection.Verified) to address
}

private fun xrayDownloadLegProtectionFrom(protection: BooleanArray, nodes: List<XrayNode>) {
    protection[0] = xrayLast(nodes, "allowInsecure", false).first as? Boolean ?: false
    // Comma-separated values count only if some part is non-blank; a pin of " , " therefore leaves
    // an allowInsecure leg Unverified.
    protection[1] = protection[1] || listOf("pinnedPeerCertSha256", "verifyPeerCertByName").any {
        (xrayLast(nodes, it, false).first as? String ?: "").split(',').any(String::isNotBlank)
    }
}

/**
 * Prefers xhttpSettings; splithttpSettings is tried only when no live xhttpSettings object exists,
 * since found is set only when xrayEditLive reaches its action.
 */
internal fun xrayEditDownloadLeg(nodes: List<XrayNode>, action: (List<XrayNode>) -> Unit) {
    var found = false
    xrayEditLive(
        nodes, "xhttpSettings", false,
    ) {
        found = true
        xrayEditDownloadLegFromHolders(action, it)
    }
    if (!found) xrayEditLive(
        nodes, "splithttpSettings", false,
    ) { xrayEditDownloadLegFromHolders(action, it) }
}

// The download settings live inside the last "extra" object when there is one.
private fun xrayEditDownloadLegFromHolders(action: (List<XrayNode>) -> Unit, nodes: List<XrayNode>) {
    var key: String? = null
    var holder: XrayNode? = null
    for (node in nodes) for (k in xrayKeysNamed(node.obj, "extra")) {
        key = k
        holder = node
    }
    // Without any extra key, downloadSettings is edited directly in the settings objects. If the
    // last extra is not an object, nothing is edited.
    val parent = holder ?: return xrayEditLive(nodes, "downloadSettings", false, action)
    val value = parent.obj[key!!] as? JsonObject ?: return
    xrayEditLive(
        xrayRoot(value, "${parent.at}$key."), "downloadSettings", false, action
    )
}

// An explicit null clears every earlier holder of the key; only object values are edited.
internal fun xrayEditLive(nodes: List<XrayNode>, key: String, create: Boolean, action: (List<XrayNode>) -> Unit) {
    val holders = nodes.flatMap { node -> xrayKeysNamed(node.obj, key).map { node to it } }
    // indexOfLast gives -1 without nulls, so nothing is cleared. Example holders [a={..}, b=null,
    // c={..}]: cleared is 2, a and b are removed, only c reaches the action.
    val cleared = holders.indexOfLast { (node, k) -> node.obj.isNull(k) } + 1
    for ((node, k) in holders.take(cleared)) node.obj.remove(k)
    val values =
        holders.drop(cleared)
            .filter { (node, k) -> node.obj[k] is JsonObject }.toMutableList()
    if (values.isEmpty()) {
        if (!create || nodes.isEmpty()) return
        // Creation uses the exact key on the last node and needs at least one node.
        nodes.last().obj[key] = JsonObject()
        values.add(nodes.last() to key)
    }
    action(values.map { (node, k) -> XrayNode(node.obj.obj(k), "${node.at}$k.") })
}

/**
 * Looks for an xdns mask in the last udp value; a null or non-array value gives false.
 */
fun xrayFinalmaskHasXdns(json: JsonObject): Boolean {
    val udp = xrayValue(json, "udp", true) as? JsonArray ?: return false
    return udp.any { xrayMaskType(it) == "xdns" }
}

/**
 * Any field name not listed falls through to the capacity check; iat is passed as text only to the
 * sending-window check.
 */
internal fun xrayKcpCheck(field: String, text: String, iat: Long): String = when (field) {
    "mtu" -> XrayChecks.xrayKCPMtu(text)
    "tti" -> XrayChecks.xrayKCPTti(text)
    "maxSendingWindow" -> XrayChecks.xrayKCPMaxSendingWindow(text, iat.toString())
    "cwndMultiplier" -> XrayChecks.xrayKCPCwndMultiplier(text)
    else -> XrayChecks.xrayKCPCapacity(text)
}

/**
 * An unknown header is warned about and then treated as no header. The domain is kept only for the
 * dns header.
 */
internal fun xrayKcpImportLegacy(json: JsonObject, iat: String, header: String, domain: String, value: String) {
    val legacy = xrayKcpLegacyHeader(header)
    if (legacy == null) ParseDiag.warn(iat, vtr(R.string.validation_xray_kcp_header_unknown, header.trim()), header)
    xrayKcpLegacyMasks(json, legacy.orEmpty(), if (legacy == "dns") domain else "", value)
}

/**
 * Strings are trimmed; whole numbers below 1e15 in magnitude print as integers; other numbers go
 * through xrayQtNumber; any other type gives "". Examples: 1350.0 gives "1350", 1.5 gives "1.5",
 * 1e20 gives "1e+20".
 */
internal fun xrayKcpJsonText(value: Any?): String {
    val number = when (value) {
        is String -> return value.trim()
        is Long -> value.toDouble()
        is Double -> value
        else -> return ""
    }
    return if (kotlin.math.abs(number) < 1e15 && number == kotlin.math.floor(number)) number.toLong()
        .toString() else xrayQtNumber(number)
}

/**
 * Empty or "none" gives "" (no header), "wechat-video" gives "wechat", names in
 * XRAY_KCP_SAME_HEADERS pass as lowercased, anything else null.
 */
private fun xrayKcpLegacyHeader(value: String): String? {
    val header = xrayLower(value.trim())
    return when {
        header.isEmpty()
                || header == "none" -> ""

        header == "wechat-video" -> "wechat"
        header in XRAY_KCP_SAME_HEADERS -> header
        else -> null
    }
}

private fun xrayKcpLegacyMasks(json: JsonObject, header: String, domain: String, value: String) {
    // Nothing to add when both are empty; an existing mkcp-legacy mask also stops the call, so
    // repeated imports add nothing.
    if (header.isEmpty() && value.isEmpty()) return
    val masks = json.array("udp").toMutableList()
    if (masks.any { xrayMaskType(it) == "mkcp-legacy" }) return
    // Legacy masks go before the first xdns mask.
    val index = masks.indexOfFirst { xrayMaskType(it) == "xdns" }.takeIf { it >= 0 } ?: masks.size
    // The value mask is always inserted, with settings only for a non-empty value, and the header
    // mask follows it. Example: udp [xdns], header "dns", domain "d", value "p" gives
    // [{mkcp-legacy, value p}, {mkcp-legacy, header dns, value d}, xdns].
    masks.add(index, jsonObjectOf("type" to "mkcp-legacy").also { mask ->
        if (value.isNotEmpty()) mask["settings"] = jsonObjectOf("value" to value)
    })
    if (header.isNotEmpty()) masks.add(
        index + 1, jsonObjectOf(
            "type" to "mkcp-legacy",
            "settings" to jsonObjectOf("header" to header).also { settings ->
                if (domain.isNotEmpty()) settings["value"] = domain
            },
        )
    )
    json["udp"] = xrayArrayOf(masks)
}

/**
 * The order of sortedKeys decides which case variant is treated as last.
 */
private fun xrayKeysNamed(json: JsonObject, key: String): List<String> =
    json.sortedKeys().filter { it.equals(key, true) }

internal fun xrayKnownFingerprint(value: String, strict: Boolean, iat: String): String {
    val trimmed = value.trim()
    return if (acceptOptional(iat, XrayChecks.xrayFingerprint(trimmed, strict), trimmed)) trimmed else ""
}

/**
 * Returns the last match across nodes and their keys, with its dotted path. With nested false an
 * explicit JsonNull is skipped, so [{fp:"a"},{FP:null}] gives ("a","fp"); with nested true it
 * gives (JsonNull,"FP").
 */
internal fun xrayLast(nodes: List<XrayNode>, key: String, nested: Boolean): Pair<Any?, String?> {
    var value: Any? = null
    var at: String? = null
    for (node in nodes) for (k in xrayKeysNamed(
        node.obj, key
    )) if (nested || node.obj[k] !== JsonNull) {
        value = node.obj[k]
        at = "${node.at}$k"
    }
    return value to at
}

/**
 * Splits at the last ':', lowercases the suffix and trims dots from both ends of the name. Example
 * "t.d.:AAAA" gives names ["t.d"] with the "aaaa" type code; "t.d:mx" or ":a" gives null.
 */
private fun xrayLegacyXdnsDomain(value: String): JsonObject? {
    val trimmed = value.trim()
    val split = trimmed.lastIndexOf(':')
    val name = if (split < 0) trimmed else trimmed.take(split)
    val type = if (split < 0) "" else trimmed.substring(split + 1).lowercase(Locale.ROOT)
    val typeCode = XRAY_LEGACY_XDNS_TYPES[type]
    val domain = name.trimStart('.').trimEnd('.')
    return if (domain.isEmpty() || typeCode == null) null else jsonObjectOf(
        "names" to JsonArray.of(domain),
        "types" to JsonArray.of(typeCode),
        "edns0" to 1232,
    )
}

/**
 * Splits on "|" into alternating name and value; an odd count warns and drops every header.
 * Example "A|1|B" has three parts and returns an empty list.
 */
internal fun xrayLinkHeaders(query: LinkQuery): List<String> {
    val value = query.valueFully("headers")
    if (value.isEmpty()) return emptyList()
    val headers = QtStrings.split(value, "|")
    if (headers.size % 2 == 0) return headers
    ParseDiag.warn("headers", vtr(R.string.validation_xray_headers_pairs))
    return emptyList()
}

// Lowercases ASCII letters only, plus the dotted capital I and the Kelvin sign.
fun xrayLower(value: String): String = buildString(value.length) {
    for (char in value) append(
        when (char) {
            in 'A'..'Z' -> char + 32
            '\u0130' -> 'i'
            '\u212A' -> 'k'
            else -> char
        }
    )
}

/**
 * Non-objects, a missing type and non-string types all give "".
 */
internal fun xrayMaskType(value: Any?): String =
    xrayLower(xrayValue(value as? JsonObject ?: JsonObject(), "type", false) as? String ?: "")

// Formats like Qt's %g: six significant digits, no trailing zeros, two-digit exponent.
private fun xrayQtNumber(value: Double): String {
    val formatted = String.format(Locale.ROOT, "%.6g", value)
    val exponentAt = formatted.indexOfFirst { it == 'e' || it == 'E' }
    var mantissa = if (exponentAt < 0) formatted else formatted.substring(0, exponentAt)
    // Zeros are trimmed only after a decimal point. Example 123456789.0 formats to "1.23457e+08",
    // exponent kept at two digits.
    if ('.' in mantissa) mantissa = mantissa.trimEnd('0').trimEnd('.')
    if (exponentAt < 0) return mantissa
    val exponent = formatted.substring(exponentAt + 1).toInt()
    return "$mantissa" + "e${if (exponent < 0) "-" else "+"}${
        kotlin.math.abs(
            exponent
        ).toString().padStart(2, '0')
    }"
}

/**
 * Removes every case variant of the key; returns whether any existed.
 */
internal fun xrayRemoveNamed(json: JsonObject, key: String): Boolean {
    val matches = xrayKeysNamed(json, key)
    for (name in matches) json.remove(name)
    return matches.isNotEmpty()
}

internal fun xrayRoot(json: JsonObject, at: String = ""): List<XrayNode> = listOf(XrayNode(json, at))

/**
 * Creates sockopt on the last node when no live one exists, removes the key from every live
 * sockopt and writes it on the last one, so exactly one copy remains.
 */
private fun xraySetSockopt(nodes: List<XrayNode>, key: String, value: String) {
    xrayEditLive(
        nodes, "sockopt", true,
    ) { xraySetSockoptNodes(key, value, it) }
}

private fun xraySetSockoptNodes(key: String, value: String, nodes: List<XrayNode>) {
    for (node in nodes) xrayRemoveNamed(node.obj, key)
    nodes.last().obj[key] = value
}

/**
 * Returns a copy with "filter" masks removed from every tcp and udp array; an array left empty is
 * removed, and non-array values stay.
 */
internal fun xrayShareFinalmask(json: JsonObject): JsonObject {
    val result = json.copy()
    for (protocol in listOf("tcp", "udp")) {
        val changed = xrayKeysNamed(result, protocol).mapNotNull { key ->
            (result[key] as? JsonArray)?.let { key to it.filterNot { item -> xrayMaskType(item) == "filter" } }
        }
        for ((key, masks) in changed) if (masks.isEmpty()) result.remove(
            key,
        ) else result[key] = xrayArrayOf(masks)
    }
    return result
}

/**
 * Empty text gives (0, 0), invalid text gives null, otherwise an ordered pair. The hyphen search
 * skips a leading minus, so "-3" gives (-3, -3), "10-5" gives (5, 10) and "-5--3" gives (-5, -3).
 */
internal fun xrayStreamRange(value: String): Pair<Long, Long>? {
    val text = value.trim()
    if (text.isEmpty()) return 0L to 0L
    val issue = Validation.intOrRange(
        text, -2147483648L, 2147483647L, Empty.Allowed, true,
    )
    if (issue.isNotEmpty()) return null
    val hyphen = text.indexOf('-', startIndex = if (text.startsWith('-')) 1 else 0)
    val first = Validation.toInt(if (hyphen < 0) text else text.substring(0, hyphen)) ?: 0L
    val second = Validation.toInt(if (hyphen < 0) text else text.substring(hyphen + 1)) ?: 0L
    return minOf(first, second) to maxOf(first, second)
}

/**
 * Allows characters from '!' upward, including non-ASCII, except DEL and the listed ones; '%' must
 * be followed by two hex digits. "a%2F" passes, "a%2" fails.
 */
internal fun xrayStrictUrlText(value: String): Boolean = value.indices.all { index ->
    val char = value[index]
    char >= '!' && char != '\u007F' && char !in "\"<>\\^`{|}" &&
            (char != '%' || index + 2 < value.length && isHexAscii(value[index + 1]) && isHexAscii(value[index + 2]))
}

private fun xrayStripDialerKeys(sockopt: JsonObject): Boolean {
    var changed = xrayRemoveNamed(sockopt, "dialerProxy")
    // The removal is written before || so it runs even when changed is already true.
    changed = xrayRemoveNamed(sockopt, "domainStrategy") || changed
    return changed
}

private fun xrayStripResolverKeyLog(resolver: JsonObject, at: String, issues: MutableList<Issue>): Boolean {
    var changed = false
    for (tlsConfigKey in xrayKeysNamed(resolver, "tlsConfig")) {
        val tls = resolver[tlsConfigKey] as? JsonObject ?: continue
        for (keyLogKey in xrayKeysNamed(tls, "masterKeyLog")) {
            val value = (tls[keyLogKey] as? String ?: "").trim()
            // Blank values and "none" are left in place without a warning.
            if (value.isEmpty() || value == "none") continue
            issues.add(
                Issue(
                    Severity.Warning,
                    "$at$tlsConfigKey.$keyLogKey",
                    vtr(R.string.validation_custom_writes_file),
                    value,
                )
            )
            tls.remove(keyLogKey)
            changed = true
        }
    }
    return changed
}

internal fun xrayTcpKeepAliveIn(nodes: List<XrayNode>) {
    xrayEditLive(nodes, "sockopt", true, ::xrayTcpKeepAliveDefaults)
}

/**
 * Explicit nulls are skipped by xrayLast with nested false, so {"tcpKeepAliveInterval":null} still
 * receives the default idle on the last sockopt.
 */
private fun xrayTcpKeepAliveDefaults(nodes: List<XrayNode>) {
    if (xrayLast(
            nodes,
            "tcpKeepAliveIdle",
            false
        ).first != null
    ) return
    if (xrayLast(
            nodes,
            "tcpKeepAliveInterval",
            false
        ).first != null
    ) return
    nodes.last().obj["tcpKeepAliveIdle"] = XRAY_TCP_KEEPALIVE_IDLE_S
}

private fun xrayUnset(value: Any?): Boolean = value == null || value === JsonNull

/**
 * Maps old mKCP mask types to an mkcp-legacy mask, or returns null to leave the mask alone.
 * mkcp-aes128gcm needs a non-empty password, which becomes the value; "header-" plus a listed name
 * becomes that header, with the domain as value for dns only; mkcp-original becomes a bare
 * mkcp-legacy mask.
 */
private fun xrayUpgradeMkcpMask(mask: JsonObject): JsonObject? {
    val type = mask.string("type")
    val settings = mask.obj("settings")
    val converted = JsonObject()
    when {
        type == "mkcp-aes128gcm" -> {
            val password = xrayValue(settings, "password", false) as? String ?: ""
            if (password.isEmpty()) return null
            converted["value"] = password
        }

        type.startsWith("header-") && type.substring(7) in XRAY_MKCP_HEADERS -> {
            converted["header"] = type.substring(7)
            val domain = xrayValue(settings, "domain", false) as? String ?: ""
            if (type == "header-dns" && domain.isNotEmpty()) converted["value"] = domain
        }

        type != "mkcp-original" -> return null
    }
    // Example {"type":"header-dns","settings":{"domain":"d"}} becomes
    // {"type":"mkcp-legacy","settings":{"header":"dns","value":"d"}}.
    return jsonObjectOf("type" to "mkcp-legacy").also { if (converted.isNotEmpty()) it["settings"] = converted }
}

/**
 * Runs only when a string domain, a domain object with "name", a string resolver or a resolver
 * object without addrs is present. It rewrites domains and resolvers in place and returns true;
 * otherwise false and settings are untouched.
 */
private fun xrayUpgradeXdnsSettings(settings: JsonObject): Boolean {
    val domains = settings.array("domains")
    val resolvers = settings.array("resolvers")
    if (domains.none { it.isLegacyXdnsDomain() } && resolvers.none { it.isLegacyXdnsResolver() }) return false
    val converted = JsonArray()
    val names = HashSet<String>()
    for (item in domains) when (item) {
        is JsonObject -> {
            val domain = item.copy()
            if (domain.contains("name")) {
                val name = (domain.remove("name") as? String ?: "").trim()
                val array = domain.array("names")
                // A single "name" is put in front of "names" unless it is empty or already listed.
                domain["names"] = if (name.isEmpty() || name in array) array else xrayArrayOf(
                    listOf(
                        name
                    ) + array
                )
            }
            xrayAddXdnsDomain(names, converted, domain)
        }

        is String -> xrayLegacyXdnsDomain(item)?.let { xrayAddLegacyXdnsDomain(names, converted, it) }
    }
    val resolversJson = JsonArray()
    for (item in resolvers) when (item) {
        is String -> {
            val split = item.indexOf("+udp://")
            val address = if (split < 0) "" else item.substring(split + 7).trim()
            if (address.isEmpty()) continue
            // split is known to be non-negative here, because a missing marker left address empty
            // and skipped the item.
            val domain = xrayLegacyXdnsDomain(item.substring(0, split)) ?: continue
            xrayAddLegacyXdnsDomain(
                names,
                converted,
                domain
            )
            resolversJson.add(jsonObjectOf("addrs" to JsonArray.of("udp://$address")))
        }

        is JsonObject -> if (item.isLegacyXdnsResolver()) {
            // Only udp or tcp with a non-blank settings.addr survive, as "<type>://<addr>"; other
            // legacy resolver objects are dropped.
            val type = (item["type"] as? String ?: "").trim().lowercase(Locale.ROOT)
            val addr = (item.obj("settings")["addr"] as? String ?: "").trim()
            if (type != "udp" && type != "tcp" || addr.isEmpty()) continue
            resolversJson.add(jsonObjectOf("addrs" to JsonArray.of("$type://$addr")))
        } else resolversJson.add(item)

        else -> resolversJson.add(item)
    }
    settings["domains"] = converted
    // Resolvers are removed entirely when none survive.
    if (resolversJson.isEmpty()) settings.remove("resolvers") else settings["resolvers"] =
        resolversJson
    return true
}

/**
 * Records each name lowercased, so later legacy domains with the same first name are skipped.
 */
private fun xrayAddXdnsDomain(names: HashSet<String>, target: JsonArray, domain: JsonObject) {
    domain.array("names").forEach { (it as? String)?.let { name -> names.add(xrayLower(name)) } }
    target.add(domain)
}

/**
 * Only legacy-derived domains are checked against names; domains that were already objects are
 * always added.
 */
private fun xrayAddLegacyXdnsDomain(names: HashSet<String>, target: JsonArray, domain: JsonObject) {
    if (xrayLower(domain.array("names").firstOrNull() as? String ?: "") !in names) xrayAddXdnsDomain(
        names,
        target,
        domain
    )
}

private fun Any?.isLegacyXdnsDomain(): Boolean = this is String || this is JsonObject && contains("name")
private fun Any?.isLegacyXdnsResolver(): Boolean = this is String || this is JsonObject && !contains("addrs")

/**
 * Lowercases the security value, so "TLS" also qualifies; tlsSettings is created when missing.
 */
internal fun xrayUseSystemCAIn(nodes: List<XrayNode>) {
    if (xrayLower(xrayLast(nodes, "security", false).first as? String ?: "") != "tls") return
    xrayEditLive(nodes, "tlsSettings", true, ::xrayUseSystemCAFlag)
}

private fun xrayUseSystemCAFlag(nodes: List<XrayNode>) {
    // An explicit null counts as unset, so it is overwritten with true.
    if (xrayLast(nodes, "useSystemCA", false).first == null) nodes.last().obj["useSystemCA"] = true
}

internal fun xrayValue(json: JsonObject, key: String, nested: Boolean): Any? = xrayLast(
    xrayRoot(json), key, nested,
).first

/**
 * Only blank text or text that parses to an empty JSON object returns without the warning.
 */
internal fun xrayWarnUnparsableExtra(value: String) {
    val text = value.trim()
    if (text.isEmpty()) return
    JsonInput.parseObjectOrNull(text)?.takeIf(JsonObject::isEmpty)?.let {
        return
    }
    ParseDiag.warn("extra", vtr(R.string.validation_xray_extra_invalid))
}

/**
 * Checks one xdns mask: no domain names is an error, and a resolver address whose scheme is not
 * udp, tcp or https is an error; an address without "://" counts as udp. The missing-resolver
 * warning is skipped when edit is true.
 */
internal fun xrayXdnsIssues(issues: MutableList<Issue>, iat: String, json: JsonObject, edit: Boolean) {
    val settingsAt = xrayLast(xrayRoot(json, iat), "settings", true)
    val settings = settingsAt.first as? JsonObject ?: JsonObject()
    val at = (settingsAt.second ?: "${iat}settings") + "."
    if (xrayXdnsNames(settings).isEmpty()) issues.addIssue(
        Severity.Error,
        "${at}domains",
        vtr(R.string.validation_xray_xdns_domains),
    )
    var hasResolver = false
    val resolvers = xrayValue(settings, "resolvers", true) as? JsonArray ?: JsonArray()
    for ((index, item) in resolvers.withIndex()) {
        val resolver = item as? JsonObject ?: JsonObject()
        val resolverAt = "${at}resolvers[${index}]."
        val addresses = xrayValue(resolver, "addrs", true) as? JsonArray ?: JsonArray()
        var doh = false
        for (value in addresses) {
            val address = (value as? String ?: "").trim()
            if (address.isEmpty()) continue
            val scheme = (if ("://" in address) address.substringBefore(
                "://"
            ) else "udp").lowercase(Locale.ROOT)
            if (scheme == "https") doh = true
            if (scheme != "udp" && scheme != "tcp" && scheme != "https") issues.addIssue(
                Severity.Error,
                "${resolverAt}addrs",
                vtr(R.string.validation_xray_xdns_resolver_scheme),
                address,
            )
            hasResolver = true
        }
        // Only https resolvers go on to the tlsConfig checks.
        if (!doh) continue
        val tls = xrayValue(resolver, "tlsConfig", true) as? JsonObject
        if (tls == null) {
            issues.addIssue(Severity.Error, "${resolverAt}tlsConfig", vtr(R.string.validation_xray_xdns_doh_tls))
            continue
        }
        val alpn = xrayValue(tls, "alpn", true)
        // Only an alpn of exactly "h3", or an array of exactly ["h3"], takes the QUIC branch;
        // brutal congestion is an error there.
        if (if (alpn is String) alpn == "h3" else alpn is JsonArray && alpn == JsonArray.of("h3")) {
            val quic = xrayValue(resolver, "quicConfig", true) as? JsonObject ?: JsonObject()
            if (xrayLower((xrayValue(quic, "congestion", false) as? String).orEmpty()) == "brutal") issues.addIssue(
                Severity.Error,
                "${resolverAt}quicConfig.congestion",
                vtr(R.string.validation_xray_xdns_h3_brutal),
            )
        } else if (xrayXdnsText(
                tls,
                "serverName"
            ).isEmpty() && xrayXdnsText(tls, "pinnedPeerCertSha256").isEmpty()
            && xrayXdnsText(tls, "verifyPeerCertByName").isEmpty()
            && xrayValue(tls, "allowInsecure", false) != true
        ) issues.addIssue(
            Severity.Warning,
            "${resolverAt}tlsConfig.serverName",
            vtr(R.string.validation_xray_xdns_server_name),
        )
    }
    if (!hasResolver && !edit) issues.addIssue(
        Severity.Warning,
        "${at}resolvers",
        vtr(R.string.validation_xray_xdns_resolvers),
    )
}

private fun xrayXdnsText(json: JsonObject, key: String): String =
    (xrayValue(json, key, false) as? String).orEmpty().trim()

/**
 * Collects trimmed non-empty string names from every domain object; non-object domains add
 * nothing.
 */
internal fun xrayXdnsNames(json: JsonObject): List<String> = buildList {
    for (item in (xrayValue(json, "domains", true) as? JsonArray ?: JsonArray())) {
        val domain = item as? JsonObject ?: JsonObject()
        for (name in (xrayValue(domain, "names", true) as? JsonArray ?: JsonArray()))
            (name as? String).orEmpty().trim().takeIf(String::isNotEmpty)?.let(::add)
    }
}

/**
 * Replaces the resolvers of each xdns mask in every udp array, in any key case, with ones built
 * from the given list; masks and settings are copied, and non-xdns entries stay as they are.
 */
internal fun xrayXdnsReplaceResolvers(json: JsonObject, resolvers: JsonArray) {
    for (key in xrayKeysNamed(json, "udp")) {
        val source = json[key] as? JsonArray ?: continue
        val rebuilt = ArrayList<Any?>()
        for (value in source) {
            if (xrayMaskType(value) != "xdns") {
                rebuilt.add(value)
                continue
            }
            val mask = (value as JsonObject).copy()
            val settings = ((xrayValue(mask, "settings", true) as? JsonObject)
                ?: JsonObject()).copy()
            val values = xrayXdnsSourcedResolvers(settings, resolvers)
            xrayRemoveNamed(settings, "resolvers")
            settings["resolvers"] = values
            xrayRemoveNamed(mask, "settings")
            mask["settings"] = settings
            rebuilt.add(mask)
        }
        json[key] = xrayArrayOf(rebuilt)
    }
}

/**
 * Old resolver objects are indexed by the xdnsAddress form of each of their addrs, with the first
 * occurrence kept, and stored without addrs. Each new https address becomes its own resolver,
 * reusing an indexed config when its address string is a key, else a new one whose
 * tlsConfig.serverName is the parsed host.
 */
private fun xrayXdnsSourcedResolvers(settings: JsonObject, resolvers: JsonArray): JsonArray {
    val reusable = HashMap<String, JsonObject>()
    for (item in (xrayValue(settings, "resolvers", true) as? JsonArray
        ?: JsonArray())) {
        val resolver = (item as? JsonObject)?.copy() ?: JsonObject()
        for (origin in xrayValue(resolver, "addrs", true) as? JsonArray
            ?: JsonArray()) ResolverSources.xdnsAddress(origin as? String ?: "")
            .takeIf(String::isNotEmpty)
            ?.takeIf { it !in reusable }?.let { reusable[it] = resolver }
        xrayRemoveNamed(resolver, "addrs")
    }
    val udp = JsonArray()
    val separate = ArrayList<JsonObject>()
    for (value in resolvers) {
        val address = value as? String ?: ""
        if (!address.startsWith("https://")) {
            udp.add(address)
            continue
        }
        separate += (reusable[address]?.copy() ?: jsonObjectOf(
            "tlsConfig" to jsonObjectOf(
                "serverName" to LinkParser.parse(address).host,
            )
        )).also { it["addrs"] = JsonArray.of(address) }
    }
    if (udp.isNotEmpty()) separate.add(
        0,
        jsonObjectOf("addrs" to udp),
    )
    return xrayArrayOf(separate)
}
