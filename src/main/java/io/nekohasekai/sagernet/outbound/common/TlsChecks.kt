package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * TLS field checks shared by the TLS-bearing Edit screens. Pure functions that return an error
 * string — "" means the field is fine.
 */
object TlsChecks {

    /** Known sing-box TLS client fingerprint names. Empty stays legal. */
    private val SING_BOX_FINGERPRINTS = listOf(
        "", "chrome", "chrome_psk", "chrome_psk_shuffle", "chrome_padding_psk_shuffle",
        "chrome_pq", "chrome_pq_psk",
        "firefox", "edge", "safari", "360", "qq", "ios", "android", "random", "randomized", "custom", "unsafe"
    )

    /** Certificate pins, one per line: each must be a 32-byte base64 key; a line that parses as a
     *  single sha256 certificate hash is rejected with a hint to use the base64 form. */
    @JvmStatic
    fun certificatePins(lines: List<String>): String = Validation.eachItem(
        lines.joinToString("\n"), Validation.Split.Newline
    ) { line ->
        if (certificateSha256FromPcs(line).size == 1) vtr(R.string.validation_tls_pin_base64)
        else Validation.base64Key(line, 32)
    }

    /** The client certificate and its private key come as a pair, or not at all. */
    @JvmStatic
    fun clientCertificatePair(certificate: Boolean, privateKey: Boolean): String =
        if (certificate == privateKey) "" else vtr(R.string.validation_tls_client_pair)

    /**
     * ECH config: when present it must be exactly one well-formed "ECH CONFIGS" PEM block with
     * nothing trailing.
     */
    @JvmStatic
    fun echConfig(lines: List<String>): String {
        // When tlsHasText finds nothing, the field counts as unset and passes.
        if (!tlsHasText(lines)) return ""
        val scan = tlsPemBlocks(lines)
        // singleOrNull yields null for zero blocks and for two or more, so even two valid ECH
        // blocks are rejected.
        val block = scan.blocks.singleOrNull()
        return if (block != null && block.label == "ECH CONFIGS" && block.bodyOk && !scan.trailing) "" else {
            vtr(R.string.validation_tls_ech_config)
        }
    }

    /** PEM certificate chain: when present it needs at least one well-formed CERTIFICATE block. */
    @JvmStatic
    fun pemCertificates(lines: List<String>): String {
        if (!tlsHasText(lines)) return ""
        val blocks = tlsPemBlocks(lines).blocks
        // Other blocks may sit alongside; one well-formed CERTIFICATE block anywhere is enough.
        return if (blocks.any { it.label == "CERTIFICATE" && it.bodyOk })
            "" else vtr(R.string.validation_tls_pem_certificate)
    }

    /** PEM private key: the first block labelled "PRIVATE KEY" or "... PRIVATE KEY" must have a
     *  well-formed body, which rejects a label-only stub. */
    @JvmStatic
    fun pemPrivateKey(lines: List<String>): String {
        if (!tlsHasText(lines)) return ""
        val scan = tlsPemBlocks(lines)
        // Only the first matching block is judged, so a later well-formed key cannot rescue a
        // malformed first one; endsWith admits labels such as "EC PRIVATE KEY".
        val block = scan.blocks.firstOrNull { it.label == "PRIVATE KEY" || it.label.endsWith(" PRIVATE KEY") }
        val ok = block != null && block.bodyOk
        return if (ok) "" else vtr(R.string.validation_tls_pem_private_key)
    }

    /** Pins and a pinned certificate cannot be set together. */
    @JvmStatic
    fun pinsWithCertificate(pins: Boolean, certificate: Boolean): String =
        if (pins && certificate) vtr(R.string.validation_tls_pins_with_certificate) else ""

    /** REALITY exclusions: ECH, disable_sni (unless [serverName] allows it) and a spoof method. */
    @JvmStatic
    fun realityConflict(ech: Boolean, disableSni: Boolean, serverName: Boolean, spoofMethod: Boolean): String = when {
        ech -> vtr(R.string.validation_tls_reality_ech)
        // Branch order decides which single error is reported: ECH first, then disable_sni, then
        // the spoof method.
        disableSni && !serverName -> vtr(R.string.validation_tls_reality_disable_sni)
        spoofMethod -> vtr(R.string.validation_tls_reality_spoof)
        else -> ""
    }

    /** REALITY public_key: a raw X25519 public key is a 32-byte base64 token. A key that is only
     *  wrong because of trailing '=' padding gets a dedicated message. Empty is an error only when
     *  [required]. */
    @JvmStatic
    @JvmOverloads
    fun realityPublicKey(input: String, required: Boolean = false): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return if (required) vtr(R.string.validation_tls_reality_key_required) else ""
        val base64 = Validation.base64Key(trimmed, 32, true, false)
        // An empty result means the key already passed as given.
        if (base64.isEmpty()) return ""
        // Reached only after the padded form failed: if dropping the trailing '=' yields a valid
        // key, point at the padding instead of the generic error.
        if (trimmed.endsWith('=') && Validation.base64Key(trimmed.trimEnd('='), 32, true, false).isEmpty()) {
            return vtr(R.string.validation_tls_reality_key_padding)
        }
        return base64
    }

    /** REALITY short_id: hex of at most 8 bytes. */
    @JvmStatic
    fun realityShortId(input: String): String = Validation.hex(input, 0, 16, true)

    /** Cipher suites: comma separated sing-box names, colon-separated values accepted. */
    @JvmStatic
    fun singBoxCipherSuites(input: String): String =
        Validation.eachItem(input.replace(':', ','), Validation.Split.Comma) { tlsCipherSuiteRule(it) }

    /** TLS client fingerprint: must be one of the known sing-box names. */
    @JvmStatic
    fun singBoxFingerprint(input: String): String {
        val name = input.trim()
        // "" is in the list, so blank or whitespace-only input passes.
        return if (name in SING_BOX_FINGERPRINTS) "" else vtr(R.string.validation_tls_fingerprint_unknown, name)
    }

    /** Whether a profile's own spoof method applies: a method is set and the entry kind is not 2. */
    @JvmStatic
    fun ownSpoofOn(spoofMethod: String, entryKind: Int): Boolean =
        spoofMethod.isNotBlank() && entryKind != 2

    /** Spoofing is ignored when ECH and TLS are on together with any spoof setting. */
    @JvmStatic
    fun spoofIgnored(nekoECH: Boolean, tls: Boolean, spoofSelf: Boolean, spoofUpstream: Boolean): String =
        if (nekoECH && tls && (spoofSelf || spoofUpstream)) vtr(R.string.validation_tls_spoof_ignored) else ""

    /** Spoof method: one of the known methods. */
    @JvmStatic
    fun spoofMethod(input: String): String = Validation.oneOf(input, TLS_SPOOF_METHODS)

    /** Spoof server name: needs SNI enabled, a domain (not an IP literal) as the address, and must
     *  differ from that address. */
    @JvmStatic
    fun spoofServerName(name: String, address: String, verify: Boolean): String {
        val host = name.trim()
        if (host.isEmpty()) return ""
        // With verify set, any non-empty name is rejected before the address is looked at.
        if (verify) return vtr(R.string.validation_tls_spoof_needs_sni)
        var origin = address.trim()
        // Brackets around an IPv6 literal, as in "[::1]", are removed so the IP check sees "::1".
        if (origin.startsWith('[') && origin.endsWith(']')) origin = origin.substring(1, origin.length - 1)
        // A blank address or a literal IP address leaves no domain to spoof against.
        if (origin.isEmpty() || Validation.ip(origin).isEmpty()) {
            return vtr(R.string.validation_tls_spoof_needs_domain)
        }
        // Case is ignored: "Example.com" against "example.com" counts as the same name.
        if (host.equals(origin, ignoreCase = true)) return vtr(R.string.validation_tls_spoof_same_sni)
        return ""
    }

    /** TLS curves: case-sensitive curve names. */
    @JvmStatic
    fun tlsCurve(input: String): String = Validation.oneOf(
        input, listOf("P256", "P384", "P521", "X25519", "X25519MLKEM768"),
        Empty.Allowed, caseSensitive = true
    )

    /** TLS min/max version. */
    @JvmStatic
    fun tlsVersion(input: String): String = Validation.oneOf(input, listOf("1.0", "1.1", "1.2", "1.3"))

    /** Paired check for min/max: min must not exceed max. String order equals version order for
     *  the accepted values; invalid or empty values are reported by tlsVersion instead. */
    @JvmStatic
    fun tlsVersionOrder(min: String, max: String): String {
        val a = min.trim()
        val b = max.trim()
        // Empty or invalid sides are left to tlsVersion, so a bad value yields one error, not two.
        if (a.isEmpty() || b.isEmpty() || tlsVersion(a).isNotEmpty() || tlsVersion(b).isNotEmpty()) return ""
        // These single-digit versions compare lexicographically in version order; min "1.3" with
        // max "1.2" fails, while equal values pass.
        return if (a > b) vtr(R.string.validation_tls_version_order) else ""
    }
}
