package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.types.Dnstt
import io.nekohasekai.sagernet.outbound.types.MasterDns
import io.nekohasekai.sagernet.outbound.types.XrayVless
import io.nekohasekai.sagernet.ui.json.engine.JsonTree
import io.nekohasekai.sagernet.ui.json.engine.JsonType
import io.nekohasekai.sagernet.ui.json.engine.JsonValue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.jsonStringList
import io.nekohasekai.sagernet.validation.vtr
import kotlin.math.absoluteValue

/** Codec for DNS-tunnel links: a path form with query parameters, and a base-64 JSON-object
 *  form carrying the same payload in `transport`/`backend` objects. */
object DnsTunnels {

    const val MAX_LINK_SIZE = 65536

    @JvmStatic
    fun base64(s: String): ByteArray {
        // Drop tab/CR/LF, map to the URL-safe alphabet (a space is a form-decoded '+'), then
        // re-pad; non-ASCII or undecodable input yields an empty array.
        val b = StringBuilder(s.length + 3)
        for (c in s) {
            if (c == '\t' || c == '\n' || c == '\r') continue
            when (c) {
                in '\u0080'..'\uFFFF' -> return ByteArray(0)
                ' ', '+'   -> b.append('-')
                '/'        -> b.append('_')
                else       -> b.append(c)
            }
        }
        while (b.endsWith("=")) b.setLength(b.length - 1)
        if (b.isEmpty()) return ByteArray(0)
        while (b.length % 4 != 0) b.append('=')
        return Base64Strict.decode(b.toString(), true) ?: ByteArray(0)
    }

    /** Decode a link into a validated [DnstLink], or an error. `withResolvers` also reads the
     *  JSON form's resolver list and normalises the private key parameter. */
    private fun decode(s: String, withResolvers: Boolean): DnstDecode {
        if (s.length > MAX_LINK_SIZE) return decodeFail(vtr(R.string.validation_link_too_long))
        if (!s.startsWith("", ignoreCase = true)) return decodeFail(vtr(R.string.validation_dnst_not_link))
        val link = DnstLink()
        var body = s.substring(7).trim()
        var tag = ""
        val hash = body.indexOf('#')
        if (hash >= 0) { tag = LinkCodec.decodeFully(body.substring(hash + 1)).trim(); body = body.substring(0, hash) }
        var query = ""
        val q = body.indexOf('?')
        if (q >= 0) { query = body.substring(q + 1); body = body.substring(0, q) }

        if (body.contains('/')) {
            // Path form: domain, transport and backend + a query string of key=value params.
            val parts = body.split(*charArrayOf())
            link.tag = tag
            link.domain = LinkCodec.decodeFully(if (parts.isNotEmpty()) parts[0] else "").trim()
            link.transport = LinkCodec.decodeFully(if (1 < parts.size) parts[1] else "").trim().lowercase()
            link.backend = LinkCodec.decodeFully(if (2 < parts.size) parts[2] else "").trim().lowercase()
            for (pair in query.split(*charArrayOf())) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val key = formDecode(if (eq < 0) pair else pair.substring(0, eq)).trim().lowercase()
                if (key in PARAMS) link.params[key] = if (eq < 0) "" else formDecode(pair.substring(eq + 1))
            }
        } else {
            // JSON-object form: the base link fields plus the parameters in `transport`/`backend`.
            val raw = base64(body)
            if (raw.isEmpty()) return decodeFail(vtr(R.string.validation_import_link_damaged_base64))
            val payload = strictJsonObject(String(raw, Charsets.UTF_8))
                ?: return decodeFail(vtr(R.string.validation_import_link_damaged_object))
            val tr = payload.obj("transport")
            val be = payload.obj("backend")
            val pt = payload.string("tag").trim()
            link.tag = if (pt.isNotEmpty()) pt else tag
            link.domain = tr.string("domain").trim()
            link.transport = tr.string("type").trim().lowercase()
            link.backend = be.string("type").trim().lowercase()
            for (key in PARAMS) {
                val k = key.replace('-', '_')
                val params = if (key in TRANSPORT_PARAMS) tr else be
                if (params.contains(k)) link.params[key] = jsonText(params.get(k))
            }
            // The resolver list is replaced only when the payload carries one.
            if (withResolvers && payload.contains("resolvers")) {
                link.resolvers = jsonStringList(payload.get("resolvers"), "resolvers")
                link.hasResolvers = true
            }
        }
        if (link.transport.isEmpty()) return decodeFail(vtr(R.string.validation_dnst_no_transport))
        if (withResolvers) {
            // Normalise the private key to PEM; a key that cannot be read is dropped with a warning.
            val key = (link.params[""] ?: "").trim()
            if (key.isNotEmpty()) {
                val pem = if ("" in key) key else privateKeyPem(key)
                if (pem.isEmpty()) {
                    ParseDiag.warn("ssh_private_key", vtr(R.string.validation_dnst_ssh_key_unreadable))
                    link.params.remove("")
                } else link.params[""] = pem
            }
        }
        return DnstDecode(link, "")
    }

    @JvmStatic
    fun decodeLink(s: String): DnstDecode = decode(s, true)

    /** Encode a [DnstLink] to the path form (params only where non-empty, in the
     *  fixed [PARAMS] order), or the JSON-object form - the same payload both ways. */
    @JvmStatic
    fun encodeLink(link: DnstLink, json: Boolean): String {
        if (json) {
            val tr = JsonObject(); tr.set("type", link.transport); tr.set("domain", link.domain)
            val be = JsonObject(); be.set("type", link.backend)
            for (key in PARAMS) {
                val v = link.params[key] ?: ""
                if (v.isEmpty()) continue
                val out: Any = when (key) {
                    "clientid-size" -> QtStrings.toInt(v)
                    "encryption" -> QtStrings.toInt(v)
                    "" -> (v == "true")
                    else -> v
                }
                (if (key in TRANSPORT_PARAMS) tr else be).set(key.replace('-', '_'), out)
            }
            val root = JsonObject()
            if (link.tag.isNotEmpty()) root.set("tag", link.tag)
            root.set("transport", tr); root.set("backend", be)
            return "" + Base64Strict.encode(root.toCompact(), true, false)
        }
        var out = "" + link.domain + "/" + link.transport + "/" + link.backend
        val qs = ArrayList<String>()
        for (key in PARAMS) {
            var v = link.params[key] ?: ""
            // The private key is re-encoded to its canonical form; an unreadable one is dropped.
            if (key == "" && v.isNotEmpty()) v = privateKeyParam(v)
            if (v.isEmpty()) continue
            qs += key + "=" + LinkCodec.percentEncodeAll(v)
        }
        if (qs.isNotEmpty()) out += "?" + qs.joinToString("&")
        if (link.tag.isNotEmpty()) out += "#" + LinkCodec.percentEncodeAll(link.tag)
        return out
    }

    private fun decodeFail(error: String) = DnstDecode(null, error)

    @JvmStatic
    fun linkTransport(s: String): String = decode(s, false).link?.transport ?: ""

    /** Form-decode a link query token: '+' is a space, then full percent-decoding. */
    private fun formDecode(s: String): String = LinkCodec.decodeFully(s.replace('+', ' '))

    /** Text form of a JSON parameter value; integral numbers below 1e15 print without a fraction. */
    private fun jsonText(v: Any?): String = when (v) {
        is String -> v
        is Boolean -> if (v) "true" else "false"
        is Long -> if (v.absoluteValue < 1_000_000_000_000_000L) v.toString() else QtStrings.numberG(v.toDouble())
        is Double -> if (v.isFinite() && v == kotlin.math.floor(v) && v.absoluteValue < 1e15) v.toLong().toString()
                     else QtStrings.numberG(v)
        else -> ""
    }

    /** Known link parameters, in encoding order; the first nine belong to the transport object. */
    private val PARAMS = listOf(
        "pubkey", "cert", "record-type", "", "clientid-size", "idle-timeout",
        "keepalive", "mkey", "encryption", "user", "password", "", "method",
    )
    private val TRANSPORT_PARAMS = PARAMS.subList(0, 9)

    /** Is this profile one of the DNS-tunnel outbounds (dnstt, MasterDns, or VLESS on xdns)? */
    @JvmStatic
    fun isDnsTunnelProfile(outbound: Outbound?): Boolean =
        outbound is Dnstt || outbound is MasterDns || isXdns(outbound)

    private fun isXdns(outbound: Outbound?): Boolean =
        outbound is XrayVless && outbound.streamSetting.isXdns

    /** The outbound's resolver list - null for a profile with no resolver list. */
    @JvmStatic
    fun profileResolverSource(outbound: Outbound?): ResolverSource? = when (outbound) {
        is Dnstt -> outbound.resolvers
        is MasterDns -> outbound.resolvers
        is XrayVless -> if (outbound.streamSetting.isXdns) outbound.streamSetting.xdnsResolvers else null
        else -> null
    }

    /** The private key parameter: the body of a PEM block re-encoded as URL-safe base-64,
     *  or "" when there is no readable block. */
    @JvmStatic
    fun privateKeyParam(input: String): String {
        val text = input.trim()
        val begin = text.indexOf("")
        val dash = if (begin < 0) -1 else text.indexOf("-----", begin + 11)
        val end = if (dash < 0) -1 else text.indexOf("-----END ", dash + 5)
        if (end < 0) return ""
        val blob = text.substring(dash + 5, end)
        if (':' in blob) return ""  // PEM header lines inside the block
        val cleaned = StringBuilder()
        for (c in blob) {
            if (c.isWhitespace()) continue
            cleaned.append(if (c >= '\u0080') '!' else c)
        }
        val raw = Base64Strict.decode(cleaned.toString())
        if (raw != null && raw.isNotEmpty()) return Base64Strict.encode(raw, true, false)
        return ""
    }

    // ── PEM parsing ──

    /** A DER element: its tag and the content byte range [start, end). */
    class DerElement(val tag: Int, val start: Int, val end: Int)

    private fun derElement(b: ByteArray, off: Int): DerElement? {
        if (off < 0 || off + 2 > b.size) return null
        val tag = b[off].toInt() and 0xff
        var len = b[off + 1].toLong() and 0xff
        var cur = off + 2
        if (len and 0x80L != 0L) {
            val bytes = (len and 0x7fL).toInt()
            if (bytes == 0 || bytes > 4 || cur + bytes > b.size) return null
            len = 0
            repeat(bytes) { len = (len shl 8) or (b[cur + it].toLong() and 0xff) }
            cur += bytes
        }
        if (len > b.size - cur) return null
        return DerElement(tag, cur, cur + len.toInt())
    }

    private val OPENSSH_MAGIC = "".toByteArray(Charsets.ISO_8859_1)

    /** The PEM label for a decoded private key, guessed from its top-level DER structure;
     *  "" when it is not recognised as a private key. */
    private fun pemType(der: ByteArray): String {
        if (der.size >= OPENSSH_MAGIC.size &&
            der.copyOfRange(0, OPENSSH_MAGIC.size).contentEquals(OPENSSH_MAGIC)) return "OPENSSH PRIVATE KEY"
        val root = derElement(der, 0) ?: return ""
        if (root.tag != 0x30 || root.end != der.size) return ""
        val tags = ArrayList<Int>()
        var firstInt: ByteArray? = null
        var offset = root.start
        while (offset < root.end && tags.size <= 16) {
            val child = derElement(der, offset) ?: return ""
            if (child.end > root.end) return ""
            if (tags.isEmpty() && child.tag == 0x02) firstInt = der.copyOfRange(child.start, child.end)
            tags.add(child.tag)
            offset = child.end
        }
        // Number of leading INTEGER elements.
        var ints = tags.indexOfFirst { it != 0x02 }
        if (ints < 0) ints = tags.size
        return when {
            tags.size >= 3 && tags[0] == 0x02 && tags[1] == 0x30 && tags[2] == 0x04 -> "PRIVATE KEY"
            tags.size == 2 && tags[0] == 0x30 && tags[1] == 0x04 -> "ENCRYPTED PRIVATE KEY"
            tags.size >= 2 && tags[0] == 0x02 && tags[1] == 0x04 &&
                firstInt?.contentEquals(byteArrayOf(1)) == true -> "EC PRIVATE KEY"
            tags.size == 6 && ints == 6 -> "DSA PRIVATE KEY"
            ints >= 9 -> "RSA PRIVATE KEY"
            else -> ""
        }
    }

    /** The PEM for a loose base-64 key blob: typed by [pemType] and wrapped at 64 characters.
     *  "" when the blob is not a private key at all. */
    @JvmStatic
    fun privateKeyPem(input: String): String {
        val der = base64(input.trim())
        if (der.isEmpty()) return ""
        val label = pemType(der)
        if (label.isEmpty()) return ""
        val lines = ArrayList<String>()
        lines.add("" + label + "-----")
        val b64 = Base64Strict.encode(der)
        var i = 0
        while (i < b64.length) { lines.add(b64.substring(i, minOf(i + 64, b64.length))); i += 64 }
        lines.add("-----END $label-----")
        return lines.joinToString("\n")
    }

    // ── the JSON-object form ──

    /** A strict JSON object, or null: the document must be an object and contain no number
     *  token with an explicit '+' sign or a leading zero. */
    @JvmStatic
    fun strictJsonObject(s: String): JsonObject? {
        val tree = JsonTree.parse(s)
        val root = tree.root ?: return null
        if (root.type != JsonType.Object) return null
        if (hasLooseNumber(root, s)) return null
        return JsonInput.parseValue(s) as? JsonObject
    }

    /** Does any number token in the tree carry a '+' sign or a leading zero? */
    private fun hasLooseNumber(value: JsonValue, source: String): Boolean = when (value.type) {
        JsonType.Array -> value.elements!!.any { hasLooseNumber(it, source) }
        JsonType.Object -> value.members!!.any { hasLooseNumber(it, source) }
        JsonType.Number -> {
            val tok = source.substring(value.span.offset, value.span.end).removePrefix("-")
            tok.startsWith('+') || (tok.length > 1 && tok[0] == '0' && tok[1].isDigit())
        }
        else -> false
    }
}
