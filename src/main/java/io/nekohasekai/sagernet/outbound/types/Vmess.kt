package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.vPacketEncoding
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.vtr

val vmessSecurity = listOf("auto", "none", "zero", "aes-128-gcm", "chacha20-poly1305", "aes-128-cfb")

/**
 * - packet_encoding 仅接受 vPacketEncoding 中的值；"none" 视为空；未知值 Warn 后丢弃。
 * - security 先去空白并小写化再与 vmessSecurity 精确匹配；空值或未知值回退为 "auto"。
 */
internal fun vmessImportPacketEncoding(raw: String): String {
    // Only whitespace is stripped, not case, so matching is case-sensitive, unlike security.
    val normalized = raw.trim()
    if (normalized == "none") return ""
    if (normalized in vPacketEncoding) return normalized
    ParseDiag.warn("packet_encoding", vtr(R.string.validation_vmess_packet_encoding_unknown), normalized)
    return ""
}

internal fun vmessImportSecurity(raw: String): String {
    val normalized = raw.trim().lowercase()
    // Blank input returns here without a warning; only non-empty unknown values are reported.
    if (normalized.isEmpty()) return "auto"
    if (normalized in vmessSecurity) return normalized
    // The warning reports the trimmed input before lowercasing, so it shows the value as written,
    // e.g. " Foo" reports "Foo".
    ParseDiag.warn("security", vtr(R.string.validation_vmess_security_unknown), raw.trim())
    return "auto"
}

// v2rayN 分享链接中与 TLS 相关的参数键。
internal val V2RAYN_TLS_KEYS = setOf(
    "security", "sni", "allowInsecure", "alpn", "cs", "fp"
)

// 在独立的诊断作用域中读取 tls 字段，期间产生的诊断不向外传递。
fun clashTlsOn(proxy: ClashProxy): Boolean =
    ParseDiag.fields { proxy.bool("tls") }
