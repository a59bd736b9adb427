/*
 * Holds the TLS part of an outbound profile and the helpers that bring TLS values in from imported
 * links and configs. The Tls class reads a stored JSON block with parseFromJson and writes it back
 * with exportToJson. build takes that exported form and resolves it against a BuildContext into
 * the block sing-box reads. validate reports field errors through the TlsChecks rules. The
 * top-level helpers tidy imported values or drop bad ones, using the convention that an empty
 * message from a check means no issue. These values include fingerprints, Reality keys, cipher
 * suites, curves, certificate pins and PEM text.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.validation.CommonChecks
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.jsonStringList
import io.nekohasekai.sagernet.validation.vtr
import java.util.Locale

internal val REALITY_SHORT_ID = Regex("")

internal val TLS_SPOOF_METHODS = listOf(
    "", "wrong-sequence", "wrong-checksum", "wrong-ack", "wrong-md5", "wrong-timestamp",
)

/**
 * Only the literal "none", after trimming and ignoring case, counts as a request for no
 * fingerprint.
 */
fun isClashNoFingerprint(s: String) = s.trim().equals("none", ignoreCase = true)

/**
 * Keeps the trimmed value if sing-box accepts it, or its lowercase form if only that passes.
 * Otherwise it hands the check's message to acceptOptional under field and returns an empty
 * string, so the value is dropped.
 */
fun importTlsFingerprint(s: String, field: String): String {
    val v = s.trim()
    val canonical = TlsChecks.singBoxFingerprint(v)
    if (canonical.isEmpty()) return v
    val lower = v.lowercase(Locale.ROOT)
    if (TlsChecks.singBoxFingerprint(lower).isEmpty()) return lower
    acceptOptional(field, canonical, v)
    return ""
}

fun importRealityPublicKey(s: String, field: String): String {
    val v = s.trim()
    // Values without trailing '=' padding are returned untouched; only padded keys are considered
    // for stripping.
    if (!v.endsWith('=')) return v
    val raw = v.trimEnd('=')
    // An all-padding value such as "==" would strip to nothing, so the original is kept instead.
    if (raw.isEmpty()) return v
    // The unpadded form is used only when the Reality key check gives no message for it; otherwise
    // the padded input is kept as it came.
    return if (TlsChecks.realityPublicKey(raw).isEmpty()) raw else v
}

const val TLS_UNSAFE_FINGERPRINT = "unsafe"

const val TRI_STATE_OFF = 2
private const val LOWER_HEX = "0123456789abcdef"

/** 单段 SHA-256 hex 指纹转为 base64；其余（多段或无效）原样 trim 后保留。 */
fun certificatePinsFromHex(list: List<String>): List<String> =
    list.filter { it.isNotBlank() }.map { raw ->
        val fp = certificateSha256FromPcs(raw)
        // A plain single-segment hex pin becomes its base64 form. Comma lists and entries that
        // fail to convert stay as trimmed text, because no field is passed and so no error is
        // raised here.
        if (fp.size == 1 && !raw.contains(',')) fp[0] else raw.trim()
    }

private val SHA256_HEX = Regex("")

/** SHA-256 hex（64 位，可带冒号分隔，逗号分隔多段）→ base64；无效段在 [field] 非空时报错。 */
internal fun certificateSha256FromPcs(value: String, field: String = ""): List<String> =
    QtStrings.splitSkipEmpty(value, ",").mapNotNull { raw ->
        val segment = raw.trim()
        // Empty pieces, for example from a trailing comma, are skipped silently rather than
        // reported.
        if (segment.isEmpty()) return@mapNotNull null
        // Colon separators are removed first, so "ab:cd:…" and "abcd…" are treated the same before
        // the pattern check.
        val hex = segment.replace(":", "")
        if (!SHA256_HEX.matches(hex)) {
            // Errors are reported only when the caller names a field; certificatePinsFromHex calls
            // without one to probe quietly.
            if (field.isNotEmpty()) ParseDiag.error(field, vtr(R.string.validation_tls_pin_hex), segment)
            return@mapNotNull null
        }
        // Each byte comes from one pair of hex digits in order; for example, digits "ff" at index
        // 0 become byte 0xff.
        val bytes = ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        Base64Strict.encode(bytes)
    }

/** SHA-256 base64 列表 → hex（逗号分隔的小写指纹串）；解码后不是 32 字节的项丢弃。 */
internal fun pcsFromCertificateSha256(fingerprints: List<String>): String =
    fingerprints.mapNotNull { fp ->
        val bytes = Base64Strict.decodeLenient(fp.trim())
        // Entries that do not decode to exactly 32 bytes are dropped rather than reported, so the
        // result can hold fewer fingerprints than the input.
        if (bytes.size != 32) null else buildString(64) {
            for (b in bytes) {
                // Masking with 0xff turns the signed byte into 0..255 before it is split into
                // nibbles.
                val i = b.toInt() and 0xff
                // The high nibble is written first. For example, byte 0xAB gives i = 171, 171 shr
                // 4 = 10 → 'a' and 171 and 15 = 11 → 'b', so the output is lowercase with no
                // colons.
                append(LOWER_HEX[i shr 4]); append(LOWER_HEX[i and 15])
            }
        }
    }.joinToString(",")

/** 推荐的安全密码套件。 */
val TLS_SECURE_CIPHER_SUITES = listOf(
    "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
)

// 已知不安全的密码套件（RC4 / 3DES / 静态 RSA 密钥交换 / ECDHE + CBC SHA-256）。
val TLS_INSECURE_CIPHER_SUITES = listOf(
    "TLS_RSA_WITH_RC4_128_SHA",
    "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_RSA_WITH_AES_128_CBC_SHA",
    "TLS_RSA_WITH_AES_256_CBC_SHA",
    "TLS_RSA_WITH_AES_128_CBC_SHA256",
    "TLS_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
    "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
    "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
)

/**
 * Returns an empty message for a listed secure suite. An insecure suite gets its own message, and
 * any other name is reported as unknown.
 */
internal fun tlsCipherSuiteRule(v: String) = when {
    v in TLS_SECURE_CIPHER_SUITES -> ""
    v in TLS_INSECURE_CIPHER_SUITES -> vtr(R.string.validation_tls_cipher_insecure)
    else -> vtr(R.string.validation_tls_cipher_unknown)
}

/**
 * Commas are treated as colons, so "A, B:C" gives [A, B, C], with blank pieces removed after
 * trimming.
 */
fun splitCipherSuites(s: String): List<String> =
    s.replace(',', ':').split(':').mapNotNull { it.trim().takeIf(String::isNotEmpty) }

/** 逐项导入密码套件：只保留 [acceptOptional] 按 [tlsCipherSuiteRule] 判定接受的项。 */
fun importTlsCipherSuites(values: List<String>, field: String): List<String> =
    values.filter { acceptOptional(field, tlsCipherSuiteRule(it), it) }

/** 解析逗号分隔的链接列表（去空白、丢空项）。 */
internal fun tlsLinkList(v: String) = v.split(',').mapNotNull { it.trim().takeIf(String::isNotEmpty) }

/**
 * Answers whether at least one entry has non-whitespace text; an empty list gives false.
 */
internal fun tlsHasText(list: List<String>) = list.any { it.isNotBlank() }

/**
 * Entries are trimmed, empty ones are dropped, and a curve is kept only if acceptOptional accepts
 * it under the tlsCurve rule.
 */
internal fun tlsKnownCurves(list: List<String>, field: String): List<String> =
    list.map { it.trim() }.filter { it.isNotEmpty() && acceptOptional(field, TlsChecks.tlsCurve(it), it) }

/** 按 BEGIN/END 切出每个独立块，记录类型及块体是否通过 base64 校验；
 *  第二项：已有块之后出现非空的块外内容。 */
internal fun tlsPemBlocks(lines: List<String>): TlsPemScan {
    // The scan is a two-state machine. Outside a block it looks for a BEGIN line; inside, it
    // gathers body text until the matching END line.
    val out = mutableListOf<TlsPemBlock>()
    // Set once any non-empty text follows a finished block. Text before the first block is never
    // flagged.
    var trailing = false
    var curType = ""
    var body = StringBuilder()
    var inside = false
    for (raw in lines.joinToString("\n").split(*charArrayOf())) {
        // Lines are trimmed, so indented PEM text and trailing spaces still match the markers.
        val line = raw.trim()
        if (!inside) {
            when {
                line.startsWith("") && line.endsWith("-----") && line.length > 16 -> {
                    // The block type is the text between a fixed 11-character prefix and the final
                    // five dashes. A fresh body buffer is started so text from an earlier block
                    // cannot leak in.
                    curType = line.substring(11, line.length - 5); body = StringBuilder(); inside = true
                }
                // 块外的非空内容，且之前已有完整块：视为尾随内容。
                out.isNotEmpty() && line.isNotEmpty() -> trailing = true
            }
        } else when (line) {
            "-----END $curType-----" -> {
                // 块体 base64 校验无错误即记为有效。
                out.add(TlsPemBlock(curType, Validation.base64(body.toString()).isEmpty()))
                // Only an END line naming the same type closes the block, so a block that never
                // closes is left out of the result.
                inside = false
            }
            else -> if (!line.contains(':')) body.append(line)
        }
    }
    // The result holds the complete blocks in the order they appear, plus the trailing-content
    // flag.
    return TlsPemScan(out, trailing)
}

/**
 * Each JSON string entry is split further and empty pieces are discarded, so the caller gets one
 * flat list of non-empty lines.
 */
internal fun tlsPemLines(value: Any?, field: String): List<String> =
    jsonStringList(value, field).flatMap { line -> line.split(*charArrayOf()).filter(String::isNotEmpty) }

/**
 * The sing-box outbound TLS block. Tri-state switches (fragment, spoof, tls_tricks) keep an
 * "unspecified" flag: unspecified follows the global preset of the [BuildContext].
 */
open class Tls {

    /**
     * The uTLS setting: a switch and the name of a client fingerprint.
     */
    class Utls {
        var enabled = false
        var fingerPrint = ""
    }

    /**
     * The Reality settings; the public key and short ID are checked only while enabled.
     */
    class Reality {
        var enabled = false
        var public_key = ""
        var short_id = ""
    }

    /**
     * The ECH settings; config holds inline entries, while config_path points to a file instead.
     */
    class Ech {
        var enabled = false
        var config: MutableList<String> = mutableListOf()
        var config_path = ""
        var serverName = ""
        var resolver = ""
        var queryTarget = ""
    }

    var enabled = false
    var disable_sni = false
    open var server_name = ""
    open var insecure = false
    var alpn: MutableList<String> = mutableListOf()
    var min_version = ""
    var max_version = ""
    var cipher_suites: MutableList<String> = mutableListOf()
    var certificate: MutableList<String> = mutableListOf()
    var certificate_path = ""
    var certificate_sha256: MutableList<String> = mutableListOf()
    var certificate_public_key_sha256: MutableList<String> = mutableListOf()
    var fragment = false
    /**
     * The three *_unspecified flags start as true and are recomputed on every parse from whether
     * the key is present. They decide whether the context's defaults apply.
     */
    var fragment_unspecified = true
    var fragment_fallback_delay = ""
    var record_fragment = false
    var spoof_enabled = false
    var spoof_unspecified = true
    var spoof = ""
    var spoof_method = ""
    var tls_tricks = false
    var tls_tricks_unspecified = true
    var utls = Utls()
    var reality = Reality()
    var ech = Ech()

    /** Whether TLS fragmentation is on: the profile's own switch, or the global default. */
    fun fragmentEffectivelyOn(context: BuildContext): Boolean =
        if (fragment_unspecified) context.fragmentDefaultOn else fragment

    /**
     * Returns false and leaves every field unchanged for an empty object. Otherwise each field is
     * overwritten, so values from an earlier parse do not carry over.
     */
    open fun parseFromJson(obj: JsonObject): Boolean {
        if (obj.isEmpty()) return false
        enabled = obj.bool("enabled")
        disable_sni = obj.bool("disable_sni")
        server_name = obj.string("server_name")
        insecure = obj.bool("insecure")
        alpn = tlsStrings(obj, "alpn")
        min_version = obj.string("min_version")
        max_version = obj.string("max_version")
        cipher_suites = tlsStrings(obj, "cipher_suites")
        certificate = tlsStrings(obj, "certificate")
        certificate_path = obj.string("certificate_path")
        certificate_sha256 = tlsStrings(obj, "certificate_sha256")
        certificate_public_key_sha256 = tlsStrings(obj, "certificate_public_key_sha256")
        // The unspecified flag depends only on whether the key is present, so an explicit false is
        // kept apart from a missing key.
        fragment_unspecified = !obj.contains("fragment")
        fragment = obj.bool("fragment")
        fragment_fallback_delay = obj.string("fragment_fallback_delay")
        record_fragment = obj.bool("record_fragment")
        spoof_unspecified = !obj.contains("spoof_enabled")
        spoof_enabled = obj.bool("spoof_enabled")
        spoof = obj.string("spoof")
        spoof_method = obj.string("spoof_method")
        tls_tricks_unspecified = !obj.contains("tls_tricks")
        tls_tricks = obj.bool("tls_tricks")
        val u = obj.obj("utls")
        utls.enabled = u.bool("enabled")
        utls.fingerPrint = u.string("fingerprint")
        val r = obj.obj("reality")
        reality.enabled = r.bool("enabled")
        reality.public_key = r.string("public_key")
        reality.short_id = r.string("short_id")
        val e = obj.obj("ech")
        ech.enabled = e.bool("enabled")
        ech.config = tlsStrings(e, "config")
        ech.config_path = e.string("config_path")
        ech.serverName = e.string("server_name")
        ech.resolver = e.string("resolver")
        ech.queryTarget = e.string("query_target")
        return true
    }

    /** The stored block; switches left unspecified are not written. */
    open fun exportToJson(): JsonObject {
        // enabled is always written; every other field is written only when it differs from its
        // empty or false default.
        val o = JsonObject()
        o["enabled"] = enabled
        if (disable_sni) o["disable_sni"] = true
        if (server_name.isNotEmpty()) o["server_name"] = server_name
        if (insecure) o["insecure"] = true
        if (alpn.isNotEmpty()) o["alpn"] = JsonValues.stringArray(alpn)
        if (min_version.isNotEmpty()) o["min_version"] = min_version
        if (max_version.isNotEmpty()) o["max_version"] = max_version
        if (cipher_suites.isNotEmpty()) o["cipher_suites"] = JsonValues.stringArray(cipher_suites)
        if (certificate.isNotEmpty()) o["certificate"] = JsonValues.stringArray(certificate)
        if (certificate_path.isNotEmpty()) o["certificate_path"] = certificate_path
        if (certificate_sha256.isNotEmpty()) o["certificate_sha256"] = JsonValues.stringArray(certificate_sha256)
        if (certificate_public_key_sha256.isNotEmpty())
            o["certificate_public_key_sha256"] = JsonValues.stringArray(certificate_public_key_sha256)
        // Leaving out an unspecified switch means a later parseFromJson sets its unspecified flag
        // again, so the three-way state survives a round trip.
        if (!fragment_unspecified) o["fragment"] = fragment
        if (fragment_fallback_delay.isNotEmpty()) o["fragment_fallback_delay"] = fragment_fallback_delay
        if (record_fragment) o["record_fragment"] = true
        if (!spoof_unspecified) o["spoof_enabled"] = spoof_enabled
        if (spoof.isNotEmpty()) o["spoof"] = spoof
        if (spoof_method.isNotEmpty()) o["spoof_method"] = spoof_method
        if (!tls_tricks_unspecified) o["tls_tricks"] = tls_tricks
        if (utls.enabled || utls.fingerPrint.isNotEmpty())
            o["utls"] = jsonObjectOf("enabled" to utls.enabled, "fingerprint" to utls.fingerPrint)
        // Reality and ECH settings are written only while enabled, so a disabled block's key,
        // short ID or ECH data are not kept in the export.
        if (reality.enabled)
            o["reality"] = jsonObjectOf("enabled" to true, "public_key" to reality.public_key, "short_id" to reality.short_id)
        if (ech.enabled) {
            val e = jsonObjectOf("enabled" to true)
            if (ech.config.isNotEmpty()) e["config"] = JsonValues.stringArray(ech.config)
            if (ech.config_path.isNotEmpty()) e["config_path"] = ech.config_path
            if (ech.serverName.isNotEmpty()) e["server_name"] = ech.serverName
            if (ech.resolver.isNotEmpty()) e["resolver"] = ech.resolver
            if (ech.queryTarget.isNotEmpty()) e["query_target"] = ech.queryTarget
            o["ech"] = e
        }
        return o
    }

    /**
     * The block sing-box reads: global certificate skipping forces insecure, the global uTLS
     * fingerprint fills an unset one, and fragmentation follows [fragmentEffectivelyOn]. An empty
     * object when TLS is off.
     */
    open fun build(context: BuildContext): JsonObject {
        // A disabled profile yields an empty object, not a block with enabled set to false.
        if (!enabled) return JsonObject()
        val o = exportToJson()
        // The stored tri-state switches are removed first and then re-added only when their
        // resolved value is on.
        o.remove("fragment")
        o.remove("spoof_enabled")
        o.remove("tls_tricks")
        if (context.skipCert) o["insecure"] = true
        // A stored fingerprint wins. Without one, the context's fingerprint is used only if uTLS
        // or Reality is on. For example, utls off, no fingerprint and Reality on gives the context
        // value; with both off the utls key is removed.
        val fingerprint = utls.fingerPrint.ifEmpty { if (utls.enabled || reality.enabled) context.utlsFingerprint else "" }
        // Whenever a fingerprint is chosen, uTLS is written as enabled, even if the profile's own
        // utls switch is off.
        if (fingerprint.isNotEmpty()) o["utls"] = jsonObjectOf("enabled" to true, "fingerprint" to fingerprint)
        else o.remove("utls")
        // Fragmentation is written only when it is effectively on and the context's implementation
        // is not "custom".
        if (fragmentEffectivelyOn(context) && context.fragmentImplementation != "custom") o["fragment"] = true
        // Spoofing has no global preset: it is on only when the profile turns it on.
        if (spoof_unspecified || !spoof_enabled) {
            o.remove("spoof")
            o.remove("spoof_method")
        }
        // tls_tricks resolves like fragment: the context default when unspecified, otherwise the
        // profile's own switch.
        if (if (tls_tricks_unspecified) context.tlsTricksDefaultOn else tls_tricks) o["tls_tricks"] = true
        return o
    }

    /** Reports the TLS field errors under "[prefix].field". */
    fun validate(issues: MutableList<Issue>, prefix: String = "tls") {
        // A disabled block is not checked at all, so bad values in it raise no issues.
        if (!enabled) return
        // Every finding is recorded as an Error, under a path made of the prefix and the field
        // name.
        fun check(field: String, message: String, value: String = "") =
            addIssue(issues, Severity.Error, "$prefix.$field", message, value)
        check("server_name", CommonChecks.serverName(server_name), server_name)
        check("min_version", TlsChecks.tlsVersion(min_version), min_version)
        check("max_version", TlsChecks.tlsVersion(max_version), max_version)
        // max_version is checked twice: once as a version on its own and once for its order
        // against min_version.
        check("max_version", TlsChecks.tlsVersionOrder(min_version, max_version), max_version)
        check("certificate", TlsChecks.pemCertificates(certificate))
        check("certificate_public_key_sha256", TlsChecks.certificatePins(certificate_public_key_sha256))
        check("spoof_method", TlsChecks.spoofMethod(spoof_method), spoof_method)
        // The fingerprint is checked even while uTLS is off, because build may still enable uTLS
        // from it.
        check("utls.fingerPrint", TlsChecks.singBoxFingerprint(utls.fingerPrint), utls.fingerPrint)
        if (reality.enabled) {
            check("reality.public_key", TlsChecks.realityPublicKey(reality.public_key, true), reality.public_key)
            check("reality.short_id", TlsChecks.realityShortId(reality.short_id), reality.short_id)
        }
        // ECH config entries are checked only while ECH is on.
        if (ech.enabled) check("ech.config", TlsChecks.echConfig(ech.config))
    }
}

/** A string or a list of strings under [key], as a list. */
internal fun tlsStrings(obj: JsonObject, key: String): MutableList<String> = when (val v = obj[key]) {
    is String -> if (v.isEmpty()) mutableListOf() else mutableListOf(v)
    is JsonArray -> v.strings().toMutableList()
    else -> mutableListOf()
}
