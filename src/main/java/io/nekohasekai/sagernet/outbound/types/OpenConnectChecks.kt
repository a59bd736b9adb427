package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * Cross-field and format checks for OpenConnect settings.
 *
 * Every function here is pure and returns "" for valid or a ready-to-show
 * message.
 */
object OpenConnectChecks {

  // A form entry needs a method, or both an action and a field. An autopromote
  // entry must not carry a value of its own.
  @JvmStatic
  fun openConnectFormEntry(
    action: String,
    method: String,
    field: String,
    value: String,
    autopromote: Boolean,
  ): String {
    if (method.isEmpty() && (action.isEmpty() || field.isEmpty())) {
      return vtr(R.string.validation_oc_form_entry_target)
    }
    if (autopromote && value.isNotEmpty()) {
      return vtr(R.string.validation_oc_form_entry_promoted)
    }
    return ""
  }

  // The mobile group is set as none or all of the three.
  @JvmStatic
  fun openConnectMobile(connect: OpenConnect): String {
    val set = listOf(connect.mobile.platform_version, connect.mobile.device_type,
      connect.mobile.device_unique_id).count { it.isNotEmpty() }
    if (set != 0 && set != 3) {
      return vtr(R.string.validation_oc_mobile_partial)
    }
    return ""
  }

  // Compression mode "all" conflicts with compression being disabled.
  @JvmStatic
  fun openConnectCompression(connect: OpenConnect): String {
    if (connect.compression_disabled && connect.compression_mode == "all") {
      return vtr(R.string.validation_oc_compression_disabled)
    }
    return ""
  }

  // A token mode needs exactly one of secret and secret_path.
  @JvmStatic
  fun openConnectToken(connect: OpenConnect): String {
    val t = connect.token
    if (t.mode.isEmpty()) return ""
    // An unknown mode is reported before the secret checks.
    val mode = Validation.oneOf(t.mode, TOKEN_MODES)
    if (mode.isNotEmpty()) return mode
    if (t.secret.isNotEmpty() && t.secret_path.isNotEmpty()) {
      return vtr(R.string.validation_oc_token_secret_both)
    }
    if (t.secret.isEmpty() && t.secret_path.isEmpty()) {
      return vtr(R.string.validation_oc_token_secret_missing)
    }
    return ""
  }

  /**
   * Only hotp uses a counter. A counter with no mode is reported by openConnectTokenUnused.
   */
  @JvmStatic
  fun openConnectTokenCounter(connect: OpenConnect): String =
    if (connect.token.counter > 0 && connect.token.mode.isNotEmpty() &&
      connect.token.mode != "hotp"
    ) {
      vtr(R.string.validation_oc_token_counter)
    } else {
      ""
    }

  // Token fields set without a mode are flagged.
  @JvmStatic
  fun openConnectTokenUnused(connect: OpenConnect): String {
    val t = connect.token
    if (t.mode.isNotEmpty()) return ""
    if (t.secret.isNotEmpty() || t.secret_path.isNotEmpty() || t.pin.isNotEmpty() ||
      t.password.isNotEmpty() || t.device_id.isNotEmpty() || t.counter > 0
    ) {
      return vtr(R.string.validation_oc_token_unused)
    }
    return ""
  }

  // A client certificate needs its key and vice versa; a lone half of the pair
  // cannot authenticate.
  @JvmStatic
  fun openConnectCertificatePair(
    certificate: List<String>,
    certificatePath: String,
    key: List<String>,
    keyPath: String,
  ): String {
    // A whitespace-only path counts as absent.
    val hasCertificate = certificate.isNotEmpty() || certificatePath.isNotBlank()
    val hasKey = key.isNotEmpty() || keyPath.isNotBlank()
    // Passes when both halves are present or both are absent.
    if (hasCertificate == hasKey) return ""
    return vtr(
      if (hasCertificate) R.string.validation_oc_certificate_needs_key
      else R.string.validation_oc_key_needs_certificate,
    )
  }

  // A bare hash carries no algorithm and is checked as sha1 hex (up to 40); an
  // explicit prefix selects its own family, and pin-sha256 is base64, not hex.
  // A prefix of at least 4 characters is accepted.
  @JvmStatic
  fun openConnectFingerprint(raw: String): String {
    val value = raw.trim()
    if (value.isEmpty()) return ""

    var digest = ""
    val allowed: Int
    val base64: Boolean
    // The prefixed forms must be matched before the colon branch, which would otherwise reject
    // them.
    when {
      value.startsWith("sha1:") -> {
        digest = value.substring(5)
        allowed = 40
        base64 = false
      }
      value.startsWith("sha256:") -> {
        digest = value.substring(7)
        allowed = 64
        base64 = false
      }
      value.startsWith("pin-sha256:") -> {
        digest = value.substring(11)
        allowed = 44
        base64 = true
      }
      ':' in value -> return vtr(R.string.validation_oc_fingerprint_colons)
      else -> {
        digest = value
        allowed = 40
        base64 = false
      }
    }

    val body: (Char, Int) -> Boolean = { ch, index ->
      when {
        !base64 -> hexDigit(ch)
        // Base64 padding '=' is only accepted in the last two positions.
        ch == '=' -> index >= digest.length - 2
        else -> ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '+' || ch == '/'
      }
    }

    // The upper bound follows the family: 40 for sha1 and bare hashes, 64 for sha256, 44 for
    // pin-sha256.
    val shaped = digest.length in 4..allowed &&
      digest.withIndex().all { (index, ch) -> body(ch, index) }
    val valid = shaped && when {
      // A full 44-character pin, the base64 length of a 32-byte SHA-256 digest, is also passed to
      // base64Key; shorter prefixes are checked by shape only.
      base64 && digest.length == 44 -> Validation.base64Key(digest, 32).isEmpty()
      else -> true
    }
    if (valid) return ""
    // The hex message reports the length limit for the family that matched.
    return if (base64) vtr(R.string.validation_oc_fingerprint_pin)
    else vtr(R.string.validation_oc_fingerprint_hex, allowed.toString())
  }

  private fun hexDigit(ch: Char): Boolean =
    ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F'

  // The server path may not contain '?' or '#'.
  @JvmStatic
  fun openConnectServerPath(raw: String): String {
    val path = raw.trim()
    if ('?' in path || '#' in path) {
      return vtr(R.string.validation_oc_server_path_query)
    }

    // Every '%' must start a two-hex-digit escape.
    var index = path.indexOf('%')
    while (index >= 0) {
      // The escape must end inside the string. For "a%2" (length 3) the '%' is at 1, and 1 + 2 >=
      // 3, so it is rejected.
      if (index + 2 >= path.length ||
        !hexDigit(path[index + 1]) || !hexDigit(path[index + 2])
      ) {
        return vtr(R.string.validation_oc_server_path_percent)
      }
      // The search resumes after this '%', so the hex digits of an escape like "%25" never start a
      // new one.
      index = path.indexOf('%', index + 1)
    }
    return ""
  }

  @JvmField
  val REPORTED_OS = listOf("linux", "linux-64", "win", "mac-intel", "android", "apple-ios")

  @JvmField
  val COMPRESSION_MODES = listOf("stateless", "all")

  // An MTU below 576 is flagged. Empty means "use the default" and is fine.
  @JvmStatic
  fun openConnectMtuFloor(raw: String): String {
    // Unparsable input counts as 0 and is not flagged.
    val value = Validation.toInt(raw) ?: 0L
    return if (value > 0 && value < 576) vtr(R.string.validation_oc_mtu_floor) else ""
  }

  // A DPD interval above zero but under two seconds is flagged.
  @JvmStatic
  fun openConnectDpdFloor(raw: String): String {
    val value = Validation.parseDurationNs(raw.trim()) ?: 0L
    // 2_000_000_000 ns is 2 s, so exactly 2 s passes. Zero and unparsable input pass too.
    return if (value in 1..<2_000_000_000L) vtr(R.string.validation_oc_dpd_floor)
    else ""
  }

  // The reported OS is only checked for an unset flavor or for anyconnect, gp
  // and pulse; other flavors skip it.
  @JvmStatic
  fun openConnectReportedOs(profile: String, os: String): String {
    // An empty profile is treated as anyconnect-like and checked.
    if (profile !in listOf("", "anyconnect", "gp", "pulse")) return ""
    return Validation.oneOf(os, REPORTED_OS)
  }

  @JvmField
  val FLAVORS = listOf("anyconnect", "gp", "fortinet", "f5", "pulse", "nc")

  @JvmField
  val TOKEN_MODES = listOf("totp", "hotp", "stoken", "oidc")
}
