/*
 * Converts a WireGuard or AmneziaWG profile between share links, Clash proxy entries and sing-box
 * endpoint JSON, and checks it. The top-level helpers clean imported values: while ParseDiag is
 * active they run a check and let acceptOptional decide whether a bad optional value is kept, or
 * they report it as an error. The WireGuard class holds a single Peer whose address is the
 * profile's own server field. The parse methods fill the fields, and writeOwn writes them back for
 * both exportToJson and build. validate adds issues from Validation and WireGuardChecks.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue

private const val WIREGUARD_INT_MAX = 2147483647L
private const val WIREGUARD_UINT32_MAX = 4294967295L

/**
 * An empty message from Validation.int means the value passed the 0..max check, so the trimmed
 * text is converted. Any other message is reported as an error when strict, or handed to
 * acceptOptional otherwise, and 0 is returned in place of the value. For example, "7" with max 10
 * gives 7.
 */
internal fun wireguardAmneziaInt(
    field: String,
    value: String,
    max: Long,
    strict: Boolean,
): Int {
    val yaml = Validation.int(value, 0, max)
    if (yaml.isEmpty()) return QtStrings.toInt(value.trim())
    if (strict) ParseDiag.error(field, yaml, value) else acceptOptional(field, yaml, value)
    return 0
}

/**
 * The hyphen spelling is tried before the underscore one. A string gives a one-element list, and
 * an array keeps only its string elements. An empty result lets the caller keep the peer's default
 * allowed IPs.
 */
internal fun wireguardClashAllowedIps(proxy: ClashProxy): List<String> {
    val key = listOf("allowed-ips", "allowed_ips").firstOrNull { proxy.has(it) } ?: return emptyList()
    return with(proxy.node) { when { isString(key) -> listOf(string(key)); isArray(key) -> array(key).filterIsInstance<String>(); else -> emptyList() } }
}

internal fun wireguardClashReserved(value: String, out: MutableList<Int>) {
    // Returning here leaves out untouched; wireguardReserved would otherwise clear it.
    if (value.isEmpty()) return
    val diag = WireGuardChecks.wireguardReserved(value, out)
    // wireguardReserved fills out only when the value has exactly three bytes, so on a bad value
    // out stays empty and only the message goes to acceptOptional.
    if (diag.isNotEmpty()) acceptOptional("reserved", diag, value)
}

internal fun wireguardDropBadAddresses(values: List<String>): List<String> {
    // Outside a ParseDiag session the addresses are not checked at all.
    if (!ParseDiag.active()) return values
    val kept = ArrayList<String>(values.size)
    // Order is preserved, and an address is kept only when acceptOptional accepts its CIDR check
    // result.
    for (value in values) if (acceptOptional("address", Validation.cidr(value), value)) kept.add(value)
    return kept
}

internal fun wireguardFullTunnel(values: List<String>): Boolean {
    var v4 = 0.0
    var v6 = 0.0
    for (cidr in values) {
        val parsed = VpnFileImport.parseSubnet(cidr) ?: continue
        if ((parsed.first as String).contains(':')) v6 += Math.scalb(1.0, -(parsed.second as Int))
        else v4 += Math.scalb(1.0, -(parsed.second as Int))
    }
    return v4 >= 0.5 || v6 >= 0.5
}

/**
 * diag runs only while ParseDiag is active; otherwise the value is always kept.
 */
internal fun wireguardKeep(
    field: String,
    value: String,
    diag: (String) -> String,
): Boolean = !ParseDiag.active() || acceptOptional(field, diag(value), value)

internal fun wireguardNoiseOn(type: String): Boolean {
    if (type.isEmpty() || type == "none") return false
    if (type in listOf("quic", "quicv1", "quicinit", "random")) return true
    // Anything else must be hex data; only the first 100 characters are checked.
    return Validation.hex(type.take(100), 0, 0, false, Empty.Required).isEmpty()
}

/**
 * Parses a single value or a `low-high` pair, ordered and capped. With cap 100, "50-500" gives 50
 * to 100, "20-10" gives 10 to 20, and "15" gives 15 to 15, because first and last are the same
 * part.
 */
internal fun wireguardNoiseRange(
    value: String,
    loDefault: Long,
    hiDefault: Long,
    cap: Long,
): Pair<Int, Int> {
    var lo = loDefault
    var hi = hiDefault
    // Three or more parts, for example "1-2-3", leave both defaults in place.
    val parts = value.split('-')
    // A single value or a `low-high` pair; anything invalid keeps the defaults.
    if (parts.size <= 2) {
        val f = Validation.toInt(parts.first())
        val t = Validation.toInt(parts.last())
        if (f != null && t != null && f >= 0 && t >= 0) {
            lo = f
            hi = t
        }
    }
    // minOf over all three also orders a reversed pair. Both ends are capped before being narrowed
    // to Int.
    val min = minOf(lo, hi, cap).toInt()
    val max = minOf(maxOf(lo, hi), cap).toInt()
    return min to max
}

/** WireGuard (sing-box endpoint), with the AmneziaWG obfuscation fields. */
class WireGuard : Outbound("wireguard") {

    /** The one peer; its address and port are the profile's server and port. */
    inner class Peer {
        /**
         * Reads and writes the outer profile's server, so setting the peer address changes the
         * profile's server.
         */
        var address: String
            get() = server
            set(value) {
                server = value
            }
        var public_key = ""
        var pre_shared_key = ""
        /**
         * Defaults to covering all of IPv4 and IPv6; imports replace this only when they supply
         * allowed IPs.
         */
        var allowed_ips: MutableList<String> = mutableListOf("0.0.0.0/0", "::/0")
        var persistent_keepalive_interval = 0
        var reserved: MutableList<Int> = mutableListOf()
    }

    val peer = Peer()
    var private_key = ""
    var local_address: MutableList<String> = mutableListOf()
    /**
     * Written to JSON only while positive. Links always carry it.
     */
    var mtu = 1408
    /**
     * Gates all Amnezia output in writeOwn and the Amnezia checks in validate.
     */
    var enable_amnezia = false
    /**
     * writeOwn skips any of these counts that are zero.
     */
    var jc = 0
    var jmin = 0
    var jmax = 0
    var s1 = 0
    var s2 = 0
    var s3 = 0
    var s4 = 0
    /**
     * These stay strings because JSON import reads them with variantString, and ranges such as
     * "100-200" are allowed.
     */
    var h1 = ""
    var h2 = ""
    var h3 = ""
    var h4 = ""
    var i1 = ""
    var i2 = ""
    var i3 = ""
    var i4 = ""
    var i5 = ""
    var header_protection_key = ""
    var content_padding_addition = ""
    var rekey_after_time = ""
    var rekey_timeout = ""
    var reject_after_time = ""
    var keepalive_timeout = ""
    var max_handshake_attempts = ""
    var random_trailers = false
    var disable_cookies = false

    override fun isEndpoint(): Boolean = true

    override fun displayType(): String = if (enable_amnezia) "AmneziaWG" else "WireGuard"

    override fun security(): SecurityInfo = SecurityInfo("WireGuard", "", SecurityLevel.Secure)

    /**
     * wireguard://private_key@host:port?publickey=…&address=…&reserved=…&mtu=…#name (also wg://).
     */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "wireguard" && url.scheme != "wg") return false
        if (!readLinkEndpoint(url, this)) return false
        // A link without a port gets 51820.
        if (url.port <= 0) serverPort = 51820
        val q = url.query
        // The private key comes from the user-info part, falling back to the privatekey parameter.
        private_key = url.userName.ifEmpty { q.value("privatekey") }
        peer.public_key = q.value("publickey").ifEmpty { q.value("peer") }
        peer.pre_shared_key = q.value("presharedkey")
        // Splits on commas, trims, drops empty entries, then filters bad CIDRs through
        // wireguardDropBadAddresses.
        local_address = wireguardDropBadAddresses(q.value("address").split(',').map { it.trim() }.filter { it.isNotEmpty() }).toMutableList()
        if (q.has("mtu")) mtu = QtStrings.toInt(q.value("mtu"))
        val reserved = q.value("reserved")
        // The first call only checks the value, so wireguardKeep can decide. The second call
        // parses it into peer.reserved.
        if (reserved.isNotEmpty() && wireguardKeep("reserved", reserved) { WireGuardChecks.wireguardReserved(it) }) {
            WireGuardChecks.wireguardReserved(reserved, peer.reserved)
        }
        // Both keys must be present for the link to count as parsed.
        return private_key.isNotEmpty() && peer.public_key.isNotEmpty()
    }

    fun parseFromClash(proxy: io.nekohasekai.sagernet.outbound.import_.ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        private_key = proxy.string("private-key")
        peer.public_key = proxy.string("public-key")
        peer.pre_shared_key = proxy.string("pre-shared-key")
        local_address = listOf(proxy.string("ip"), proxy.string("ipv6")).filter { it.isNotEmpty() }
            .map { if ('/' in it) it else if (':' in it) "$it/128" else "$it/32" }.toMutableList()
        val allowed = wireguardClashAllowedIps(proxy)
        if (allowed.isNotEmpty()) peer.allowed_ips = allowed.toMutableList()
        if (proxy.has("mtu")) mtu = proxy.int("mtu")
        wireguardClashReserved(proxy.reserved("reserved"), peer.reserved)
        val amnezia = proxy.obj("amnezia-wg-option")
        // Presence, not content, turns Amnezia on. Only jc, jmin, jmax, s1, s2 and h1 to h4 are
        // read from Clash.
        if (proxy.present("amnezia-wg-option")) {
            enable_amnezia = true
            jc = amnezia.int("jc")
            jmin = amnezia.int("jmin")
            jmax = amnezia.int("jmax")
            s1 = amnezia.int("s1")
            s2 = amnezia.int("s2")
            h1 = amnezia.string("h1")
            h2 = amnezia.string("h2")
            h3 = amnezia.string("h3")
            h4 = amnezia.string("h4")
        }
        // The public key is not required here, unlike link parsing.
        return server.isNotEmpty() && private_key.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "wireguard") return false
        super.parseFromJson(json)
        private_key = json.string("private_key")
        // "address" wins over "local_address" when both are present.
        local_address = tlsList(json, "address").ifEmpty { tlsList(json, "local_address") }
        if (json.contains("mtu")) mtu = json.int("mtu")
        // Only the first peer is read. A missing peer yields an empty object, so the peer fields
        // fall back to their empty values.
        val p = (json.array("peers").firstOrNull() as? JsonObject) ?: JsonObject()
        // server and port from super.parseFromJson are overwritten only when a peer exists.
        if (p.isNotEmpty()) {
            server = p.string("address")
            serverPort = p.int("port")
        }
        peer.public_key = p.string("public_key")
        peer.pre_shared_key = p.string("pre_shared_key")
        // Without the key the full-tunnel default stays.
        if (p.contains("allowed_ips")) peer.allowed_ips = tlsList(p, "allowed_ips")
        peer.persistent_keepalive_interval = p.int("persistent_keepalive_interval")
        // Always replaced, so an absent array clears any earlier bytes.
        peer.reserved = p.array("reserved").map { JsonValues.toInt(it) }.toMutableList()
        enable_amnezia = json.bool("enable_amnezia")
        jc = json.int("jc"); jmin = json.int("jmin"); jmax = json.int("jmax")
        s1 = json.int("s1"); s2 = json.int("s2"); s3 = json.int("s3"); s4 = json.int("s4")
        h1 = json.variantString("h1"); h2 = json.variantString("h2"); h3 = json.variantString("h3"); h4 = json.variantString("h4")
        i1 = json.string("i1"); i2 = json.string("i2"); i3 = json.string("i3"); i4 = json.string("i4"); i5 = json.string("i5")
        header_protection_key = json.string("header_protection_key")
        content_padding_addition = json.variantString("content_padding_addition")
        rekey_after_time = json.string("rekey_after_time")
        rekey_timeout = json.string("rekey_timeout")
        reject_after_time = json.string("reject_after_time")
        keepalive_timeout = json.string("keepalive_timeout")
        max_handshake_attempts = json.variantString("max_handshake_attempts")
        random_trailers = json.bool("random_trailers")
        disable_cookies = json.bool("disable_cookies")
        // Succeeds for any wireguard-typed object, even without keys.
        return true
    }

    /** The endpoint object: the peer goes in "peers", not in server/server_port. */
    override fun exportToJson(): JsonObject {
        // The base output carries server and server_port, which are removed because the peer
        // object holds them.
        val json = super.exportToJson()
        json.remove("server")
        json.remove("server_port")
        writeOwn(json)
        return json
    }

    /**
     * Shares writeOwn with exportToJson, so the build output and the exported JSON stay the same.
     */
    override fun build(context: BuildContext) = super.build(context).also {
        it.json.remove("server")
        it.json.remove("server_port")
        writeOwn(it.json)
    }

    private fun writeOwn(json: JsonObject) {
        json["private_key"] = private_key
        if (local_address.isNotEmpty()) json["address"] = JsonValues.stringArray(local_address)
        if (mtu > 0) json["mtu"] = mtu
        // The peer always gets address, port and public_key, even when they are empty.
        val p = jsonObjectOf("address" to server, "port" to serverPort, "public_key" to peer.public_key)
        if (peer.pre_shared_key.isNotEmpty()) p["pre_shared_key"] = peer.pre_shared_key
        p["allowed_ips"] = JsonValues.stringArray(peer.allowed_ips)
        if (peer.persistent_keepalive_interval > 0) p["persistent_keepalive_interval"] = peer.persistent_keepalive_interval
        if (peer.reserved.isNotEmpty()) p["reserved"] = JsonArray().also { a -> peer.reserved.forEach { a.add(it) } }
        json["peers"] = JsonArray.of(p)
        // With Amnezia off, none of its fields are written, even when they are non-zero.
        if (!enable_amnezia) return
        json["enable_amnezia"] = true
        for ((k, v) in listOf("jc" to jc, "jmin" to jmin, "jmax" to jmax, "s1" to s1, "s2" to s2, "s3" to s3, "s4" to s4))
            if (v > 0) json[k] = v
        // Empty strings are left out, so an unset field never appears as "".
        for ((k, v) in listOf("h1" to h1, "h2" to h2, "h3" to h3, "h4" to h4, "i1" to i1, "i2" to i2, "i3" to i3,
            "i4" to i4, "i5" to i5, "header_protection_key" to header_protection_key,
            "content_padding_addition" to content_padding_addition, "rekey_after_time" to rekey_after_time,
            "rekey_timeout" to rekey_timeout, "reject_after_time" to reject_after_time,
            "keepalive_timeout" to keepalive_timeout, "max_handshake_attempts" to max_handshake_attempts))
            if (v.isNotEmpty()) json[k] = v
        if (random_trailers) json["random_trailers"] = true
        if (disable_cookies) json["disable_cookies"] = true
    }

    /**
     * Allowed IPs, keepalive and Amnezia fields are not carried in the link.
     */
    override fun exportToLink(): String {
        val query = mutableListOf("publickey" to peer.public_key)
        if (peer.pre_shared_key.isNotEmpty()) query += "presharedkey" to peer.pre_shared_key
        if (local_address.isNotEmpty()) query += "address" to local_address.joinToString(",")
        if (peer.reserved.isNotEmpty()) query += "reserved" to peer.reserved.joinToString(",")
        query += "mtu" to mtu.toString()
        // The private key is fully percent-encoded because it sits in the user-info position.
        return shareLink("wireguard", LinkCodec.percentEncodeAll(private_key), server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        // Both keys are checked with Validation.base64Key at a length of 32.
        addIssue(issues, Severity.Error, "private_key", io.nekohasekai.sagernet.validation.Validation.base64Key(private_key, 32))
        addIssue(issues, Severity.Error, "peer.public_key", io.nekohasekai.sagernet.validation.Validation.base64Key(peer.public_key, 32))
        for (a in local_address) addIssue(issues, Severity.Error, "address", io.nekohasekai.sagernet.validation.Validation.cidr(a), a)
        if (enable_amnezia) {
            // Junk sizes need jmin no greater than jmax.
            addIssue(issues, Severity.Error, "jmax", WireGuardChecks.amneziaJunkSizes(jmin.toLong(), jmax.toLong()))
            // The header overlap message is reported under "h1" for all four headers.
            addIssue(issues, Severity.Error, "h1", WireGuardChecks.amneziaHeaders(listOf(h1, h2, h3, h4)))
        }
    }

    override fun supportsCredentialStrip(): Boolean = true

    /**
     * The public key stays; only the secret keys are cleared.
     */
    override fun stripCredentials() {
        private_key = ""
        peer.pre_shared_key = ""
    }
}
