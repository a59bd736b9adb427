package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.jsonStringList
import io.nekohasekai.sagernet.validation.vtr
import java.util.Locale

internal val REALITY_SHORT_ID = Regex("")

internal val TLS_SPOOF_METHODS = listOf(
    "", "wrong-sequence", "wrong-checksum", "wrong-ack", "wrong-md5", "wrong-timestamp",
)

fun isClashNoFingerprint(s: String) = s.trim().equals("none", ignoreCase = true)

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
    if (!v.endsWith('=')) return v
    val raw = v.trimEnd('=')
    if (raw.isEmpty()) return v
    return if (TlsChecks.realityPublicKey(raw).isEmpty()) raw else v
}

const val TLS_UNSAFE_FINGERPRINT = "unsafe"

const val TRI_STATE_OFF = 2
private const val LOWER_HEX = "0123456789abcdef"

/** 单段 SHA-256 hex 指纹转为 base64；其余（多段或无效）原样 trim 后保留。 */
fun certificatePinsFromHex(list: List<String>): List<String> =
    list.filter { it.isNotBlank() }.map { raw ->
        val fp = certificateSha256FromPcs(raw)
        if (fp.size == 1 && !raw.contains(',')) fp[0] else raw.trim()
    }

private val SHA256_HEX = Regex("")

/** SHA-256 hex（64 位，可带冒号分隔，逗号分隔多段）→ base64；无效段在 [field] 非空时报错。 */
internal fun certificateSha256FromPcs(value: String, field: String = ""): List<String> =
    QtStrings.splitSkipEmpty(value, ",").mapNotNull { raw ->
        val segment = raw.trim()
        if (segment.isEmpty()) return@mapNotNull null
        val hex = segment.replace(":", "")
        if (!SHA256_HEX.matches(hex)) {
            if (field.isNotEmpty()) ParseDiag.error(field, vtr(R.string.validation_tls_pin_hex), segment)
            return@mapNotNull null
        }
        val bytes = ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        Base64Strict.encode(bytes)
    }

/** SHA-256 base64 列表 → hex（逗号分隔的小写指纹串）；解码后不是 32 字节的项丢弃。 */
internal fun pcsFromCertificateSha256(fingerprints: List<String>): String =
    fingerprints.mapNotNull { fp ->
        val bytes = Base64Strict.decodeLenient(fp.trim())
        if (bytes.size != 32) null else buildString(64) {
            for (b in bytes) {
                val i = b.toInt() and 0xff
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

internal fun tlsCipherSuiteRule(v: String) = when {
    v in TLS_SECURE_CIPHER_SUITES -> ""
    v in TLS_INSECURE_CIPHER_SUITES -> vtr(R.string.validation_tls_cipher_insecure)
    else -> vtr(R.string.validation_tls_cipher_unknown)
}

fun splitCipherSuites(s: String): List<String> =
    s.replace(',', ':').split(':').mapNotNull { it.trim().takeIf(String::isNotEmpty) }

/** 逐项导入密码套件：只保留 [acceptOptional] 按 [tlsCipherSuiteRule] 判定接受的项。 */
fun importTlsCipherSuites(values: List<String>, field: String): List<String> =
    values.filter { acceptOptional(field, tlsCipherSuiteRule(it), it) }

/** 解析逗号分隔的链接列表（去空白、丢空项）。 */
internal fun tlsLinkList(v: String) = v.split(',').mapNotNull { it.trim().takeIf(String::isNotEmpty) }

internal fun tlsHasText(list: List<String>) = list.any { it.isNotBlank() }

internal fun tlsKnownCurves(list: List<String>, field: String): List<String> =
    list.map { it.trim() }.filter { it.isNotEmpty() && acceptOptional(field, TlsChecks.tlsCurve(it), it) }

/** 按 BEGIN/END 切出每个独立块，记录类型及块体是否通过 base64 校验；
 *  第二项：已有块之后出现非空的块外内容。 */
internal fun tlsPemBlocks(lines: List<String>): TlsPemScan {
    val out = mutableListOf<TlsPemBlock>()
    var trailing = false
    var curType = ""
    var body = StringBuilder()
    var inside = false
    for (raw in lines.joinToString("\n").split(*charArrayOf())) {
        val line = raw.trim()
        if (!inside) {
            when {
                line.startsWith("") && line.endsWith("-----") && line.length > 16 -> {
                    curType = line.substring(11, line.length - 5); body = StringBuilder(); inside = true
                }
                // 块外的非空内容，且之前已有完整块：视为尾随内容。
                out.isNotEmpty() && line.isNotEmpty() -> trailing = true
            }
        } else when (line) {
            "-----END $curType-----" -> {
                // 块体 base64 校验无错误即记为有效。
                out.add(TlsPemBlock(curType, Validation.base64(body.toString()).isEmpty()))
                inside = false
            }
            else -> if (!line.contains(':')) body.append(line)
        }
    }
    return TlsPemScan(out, trailing)
}

internal fun tlsPemLines(value: Any?, field: String): List<String> =
    jsonStringList(value, field).flatMap { line -> line.split(*charArrayOf()).filter(String::isNotEmpty) }
