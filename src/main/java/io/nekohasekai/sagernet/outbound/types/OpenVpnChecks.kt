/*
 * Validates OpenVPN outbound settings. Each check returns an empty string when the value passes
 * and a localized message from vtr when it does not. Single-field checks take the raw text, while
 * cross-field checks take the whole OpenVpn config and usually branch on staticMode first, because
 * static-key mode and TLS mode use different groups of fields. openVpnModeConflicts lists the
 * fields set for the wrong mode, and openVpnModeConflict turns one of those names into a message.
 * Fixed name lists back the lookups, and duration checks share the durationNs helper built on
 * Validation.parseDurationNs.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/** Field validators for OpenVPN outbounds. */
object OpenVpnChecks {

    /**
     * openVpnDigest trims and uppercases its input before the lookup, so entries here must be
     * upper case to match.
     */
    private val DIGESTS = listOf("SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160", "", "NONE")

    /**
     * staticCipher accepts exactly these names plus NONE, and dataCipher accepts them as well.
     */
    private val CBC_CIPHERS = listOf(
        "BF-CBC",
        "DES-CBC",
        "DES-EDE-CBC",
        "DES-EDE3-CBC",
        "CAST5-CBC",
        "AES-128-CBC",
        "AES-192-CBC",
        "AES-256-CBC",
        "ARIA-128-CBC",
        "ARIA-192-CBC",
        "ARIA-256-CBC",
        "CAMELLIA-128-CBC",
        "CAMELLIA-192-CBC",
        "CAMELLIA-256-CBC",
        "SEED-CBC",
        "SM4-CBC",
    )

    /**
     * dataCipher accepts these but staticCipher does not. In static-key mode openVpnStaticCipher
     * therefore rejects them: "aes-256-gcm" uppercases to "AES-256-GCM", which is a data cipher
     * but not a static cipher, so the CBC message is returned.
     */
    private val AEAD_CIPHERS = listOf(
        "AES-128-GCM",
        "AES-192-GCM",
        "AES-256-GCM",
        "CHACHA20-POLY1305",
    )

    /**
     * openVpnTlsVersions compares positions in this list, so the entries must stay in ascending
     * version order.
     */
    private val TLS_VERSIONS = listOf("1.0", "1.1", "1.2", "1.3")
    /**
     * control_wrap.type is compared against these as given, with no trimming or case folding.
     */
    private val WRAP_TYPES = listOf("tls_auth", "tls_crypt", "tls_crypt_v2")

    /**
     * openVpnNormalizeTlsCipher rewrites dash-form IANA names such as
     * "tls-rsa-with-aes-128-cbc-sha" into "TLS_RSA_WITH_AES_128_CBC_SHA" before lookup.
     * OpenSSL-style names are not case-folded, so they must be entered in this exact case.
     */
    private val TLS_CIPHERS = setOf(
        // OpenSSL cipher names.
        "RC4-SHA", "DES-CBC3-SHA", "AES128-SHA", "AES256-SHA", "AES128-SHA256", "AES128-GCM-SHA256", "AES256-GCM-SHA384",
        "ECDHE-ECDSA-AES128-SHA", "ECDHE-ECDSA-AES256-SHA", "", "ECDHE-RSA-RC4-SHA",
        "ECDHE-RSA-DES-CBC3-SHA", "ECDHE-RSA-AES128-SHA", "ECDHE-RSA-AES256-SHA", "ECDHE-ECDSA-AES128-SHA256",
        "ECDHE-RSA-AES128-SHA256", "ECDHE-ECDSA-AES128-GCM-SHA256", "ECDHE-RSA-AES128-GCM-SHA256",
        "ECDHE-ECDSA-AES256-GCM-SHA384", "ECDHE-RSA-AES256-GCM-SHA384", "ECDHE-ECDSA-CHACHA20-POLY1305",
        "ECDHE-RSA-CHACHA20-POLY1305",
        // IANA cipher names.
        "TLS_RSA_WITH_RC4_128_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
        "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
    )

    /**
     * openVpnTlsGroups uppercases its input before checking membership here.
     */
    private val TLS_GROUPS = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "",
        "",
    )

    /**
     * A trimmed value that exactly matches one of these names passes. Any other value must pass
     * the numeric-part check in openVpnExtendedKeyUsage.
     */
    private val EKU_NAMES = setOf(
        "server",
        "client",
        "TLS Web Server Authentication",
        "TLS Web Client Authentication",
        "Code Signing",
        "E-mail Protection",
        "IPSec End System",
        "IPSec Tunnel",
        "IPSec User",
        "Time Stamping",
        "OCSP Signing",
        "Any Extended Key Usage",
        "Microsoft Server Gated Crypto",
        "Netscape Server Gated Crypto",
        "Microsoft Commercial Code Signing",
        "Microsoft Individual Code Signing",
    )

    private val SHA256 = Regex("")

    /**
     * Both ends are checked separately, so "[::1" and "::1]" are each rejected. Values without
     * brackets are passed, trimmed, to Validation.host.
     */
    @JvmStatic
    fun openVpnRemoteHost(value: String): String {
        val v = value.trim()
        return when {
            v.startsWith('[') || v.endsWith(']') -> vtr(R.string.validation_ovpn_remote_brackets)
            else -> Validation.host(v)
        }
    }

    @JvmStatic
    fun openVpnRemotePort(value: String) = Validation.port(value)

    /**
     * Drops colons and anything VpnFileImport.isSpace accepts, then lowercases the rest, so "AB:CD
     * ef" becomes "abcdef".
     */
    @JvmStatic
    fun openVpnNormalizeFingerprint(value: String): String = buildString {
        for (ch in value) {
            if (ch == ':' || VpnFileImport.isSpace(ch)) continue
            append(ch.lowercaseChar())
        }
    }

    /**
     * The fingerprint is optional: a value such as " : " normalizes to empty and passes. Otherwise
     * the normalized form is tested against SHA256.
     */
    @JvmStatic
    fun openVpnFingerprint(value: String): String {
        val normalized = openVpnNormalizeFingerprint(value)
        return when {
            normalized.isEmpty() -> ""
            normalized.matches(SHA256) -> ""
            else -> vtr(R.string.validation_ovpn_fingerprint)
        }
    }

    /**
     * The mode must equal "static_key" exactly; every other mode string, including the empty
     * string, is handled as TLS mode by all callers.
     */
    private fun staticMode(conf: OpenVpn) = conf.mode == "static_key"

    /**
     * Fails only when both the inline key and the path are empty. The path is not trimmed, so a
     * path of only spaces counts as set.
     */
    @JvmStatic
    fun openVpnStaticKeyMissing(conf: OpenVpn): String = when {
        staticMode(conf) && conf.static_key.isEmpty() && conf.static_key_path.length <= 0 ->
            vtr(R.string.validation_ovpn_static_key_missing)
        else -> ""
    }

    /**
     * Runs only in static-key mode and needs at least one local address. Each address family that
     * is present must have a matching peer address, and each peer address needs a local address of
     * its family.
     */
    @JvmStatic
    fun openVpnStaticAddress(conf: OpenVpn): String {
        if (!staticMode(conf)) return ""
        if (conf.address.isEmpty()) return vtr(R.string.validation_ovpn_static_address_missing)
        var hasIpv4 = false
        var hasIpv6 = false
        for (address in conf.address) {
            // Returns success as soon as any address fails Validation.cidr, so the family pairing
            // below is judged only when every address parses.
            if (Validation.cidr(address).isNotEmpty()) return ""
            if (address.contains(':')) hasIpv6 = true else hasIpv4 = true
        }
        val hasPeer4 = conf.peer_address.trim().isNotEmpty()
        val hasPeer6 = conf.peer_address_ipv6.trim().isNotEmpty()
        return when {
            hasIpv4 && !hasPeer4 -> vtr(R.string.validation_ovpn_static_peer4_missing)
            hasIpv6 && !hasPeer6 -> vtr(R.string.validation_ovpn_static_peer6_missing)
            hasPeer4 && !hasIpv4 -> vtr(R.string.validation_ovpn_static_address4_missing)
            hasPeer6 && !hasIpv6 -> vtr(R.string.validation_ovpn_static_address6_missing)
            else -> ""
        }
    }

    /**
     * In static-key mode a cipher is required and must be static-capable. Names that dataCipher
     * does not know pass here; openVpnCipherName reports those.
     */
    @JvmStatic
    fun openVpnStaticCipher(conf: OpenVpn): String {
        if (!staticMode(conf)) return ""
        val cipher = conf.cipher.trim().uppercase()
        return when {
            cipher.isEmpty() -> vtr(R.string.validation_ovpn_static_cipher_missing)
            dataCipher(cipher) && !staticCipher(cipher) ->
                vtr(R.string.validation_ovpn_static_cipher_cbc)
            else -> ""
        }
    }

    /**
     * Returns a message only for fields that openVpnModeConflicts flags. In static-key mode every
     * flagged field gets the same "unused" message. In TLS mode the flagged field is one of
     * static_key, static_key_path, key_direction or cipher; the two key fields share the final
     * message.
     */
    @JvmStatic
    fun openVpnModeConflict(conf: OpenVpn, field: String): String = when {
        field !in openVpnModeConflicts(conf) -> ""
        staticMode(conf) -> vtr(R.string.validation_ovpn_static_unused)
        field == "cipher" -> vtr(R.string.validation_ovpn_cipher_static_only)
        field == "key_direction" -> vtr(R.string.validation_ovpn_key_direction_static_only)
        else -> vtr(R.string.validation_ovpn_static_key_static_only)
    }

    /**
     * Names of the fields that are set but not used by the current mode.
     */
    @JvmStatic
    fun openVpnModeConflicts(conf: OpenVpn): List<String> {
        val result = mutableListOf<String>()
        // Appends the name only when its flag is true, so the result keeps the order of the checks
        // below.
        fun add(value: Boolean, field: String) {
            if (value) result += field
        }

        // Static-key mode flags every TLS-only setting. An auth_retry of "none" counts as unset,
        // counters count only when positive, and durations count when non-zero or unparsable (see
        // durationSet).
        if (staticMode(conf)) {
            val tls = conf.tls
            add(conf.username.isNotEmpty(), "username")
            add(conf.password.isNotEmpty(), "password")
            add(conf.auth_retry.isNotEmpty() && conf.auth_retry != "none", "auth_retry")
            add(conf.static_challenge.isNotEmpty(), "static_challenge")
            add(conf.static_challenge_echo, "static_challenge_echo")
            add(conf.route_no_pull, "route_no_pull")
            add(pullFiltersSet(conf), "pull_filters")
            add(durationSet(conf.renegotiate_interval), "renegotiate_interval")
            add(conf.renegotiate_disabled, "renegotiate_disabled")
            add(conf.renegotiate_bytes > 0, "renegotiate_bytes")
            add(conf.renegotiate_packets > 0, "renegotiate_packets")
            add(durationSet(conf.tls_timeout), "tls_timeout")
            add(durationSet(conf.handshake_window), "handshake_window")
            add(conf.data_ciphers.isNotEmpty(), "data_ciphers")
            add(conf.data_ciphers_fallback.isNotEmpty(), "data_ciphers_fallback")
            add(tls.server_name.isNotEmpty(), "tls.server_name")
            add(tls.server_name_type.isNotEmpty(), "tls.server_name_type")
            add(tls.certificate.isNotEmpty(), "tls.certificate")
            add(tls.certificate_path.isNotEmpty(), "tls.certificate_path")
            add(tls.client_certificate.isNotEmpty(), "tls.client_certificate")
            add(tls.client_certificate_path.isNotEmpty(), "tls.client_certificate_path")
            add(tls.client_key.isNotEmpty(), "tls.client_key")
            add(tls.client_key_path.isNotEmpty(), "tls.client_key_path")
            add(tls.peer_fingerprint.isNotEmpty(), "tls.peer_fingerprint")
            add(tls.crl_path.isNotEmpty(), "tls.crl_path")
            add(tls.remote_certificate_ku.isNotEmpty(), "tls.remote_certificate_ku")
            add(tls.remote_certificate_eku.isNotEmpty(), "tls.remote_certificate_eku")
            add(tls.remote_certificate_tls.isNotEmpty(), "tls.remote_certificate_tls")
            add(tls.certificate_profile.isNotEmpty(), "tls.certificate_profile")
            add(tls.ns_certificate_type.isNotEmpty(), "tls.ns_certificate_type")
            add(tls.version_min.isNotEmpty(), "tls.version_min")
            add(tls.version_max.isNotEmpty(), "tls.version_max")
            add(tls.cipher.isNotEmpty(), "tls.cipher")
            add(tls.groups.isNotEmpty(), "tls.groups")
            // Only the wrap type is checked here. A wrap key without a type is reported by
            // openVpnControlWrapKey instead.
            add(tls.control_wrap.type.isNotEmpty(), "tls.control_wrap")
        } else {
            // TLS mode flags the four static-key-only fields whenever they are non-empty.
            add(conf.static_key.isNotEmpty(), "static_key")
            add(conf.static_key_path.isNotEmpty(), "static_key_path")
            add(conf.key_direction.isNotEmpty(), "key_direction")
            add(conf.cipher.isNotEmpty(), "cipher")
        }

        return result
    }

    /**
     * The client certificate and key must both be present or both absent. For example, a
     * certificate path with no key returns the key-missing message. Paths are not trimmed here.
     */
    @JvmStatic
    fun openVpnClientPair(conf: OpenVpn): String {
        if (staticMode(conf)) return ""
        val tls = conf.tls
        val certificate = tls.client_certificate.isNotEmpty() || tls.client_certificate_path.length > 0
        val key = tls.client_key.isNotEmpty() || tls.client_key_path.length > 0
        return when {
            certificate == key -> ""
            certificate -> vtr(R.string.validation_ovpn_client_key_missing)
            else -> vtr(R.string.validation_ovpn_client_certificate_missing)
        }
    }

    /**
     * TLS mode needs either a CA (inline or a non-blank path) or a peer fingerprint. The
     * fingerprint is not trimmed.
     */
    @JvmStatic
    fun openVpnTlsVerification(conf: OpenVpn): String {
        if (staticMode(conf)) return ""
        val tls = conf.tls
        val hasCa = tls.certificate.isNotEmpty() || tls.certificate_path.trim().isNotEmpty()
        return when {
            hasCa || tls.peer_fingerprint.isNotEmpty() -> ""
            else -> vtr(R.string.validation_ovpn_tls_verification)
        }
    }

    @JvmStatic
    fun openVpnTlsVersions(conf: OpenVpn): String {
        // An empty minimum is treated as "1.2". An empty or unknown maximum gives index -1 and
        // skips the comparison.
        val min = TLS_VERSIONS.indexOf(conf.tls.version_min.ifEmpty { "1.2" })
        val max = TLS_VERSIONS.indexOf(conf.tls.version_max)
        // Example: min "1.3" (index 3) with max "1.2" (index 2) fails. An empty min (index 2) with
        // max "1.1" (index 1) also fails.
        return when {
            min >= 0 && max >= 0 && max < min -> vtr(R.string.validation_ovpn_tls_versions)
            else -> ""
        }
    }

    /**
     * Normalizes first so that dash-form IANA names are looked up in underscore form. The first
     * empty or unknown entry is reported, and an unknown entry is named in the message.
     */
    @JvmStatic
    fun openVpnTlsCipher(value: String): String {
        val normalized = openVpnNormalizeTlsCipher(value)
        if (normalized.isEmpty()) return ""
        for (entry in normalized.split(*charArrayOf())) {
            if (entry.isEmpty()) return vtr(R.string.validation_ovpn_empty_entry)
            if (entry !in TLS_CIPHERS) return vtr(R.string.validation_ovpn_tls_cipher, entry)
        }
        return ""
    }

    /**
     * Entries are rejoined with ':'. Only entries that start with "TLS-" and contain "-WITH-" (in
     * any case) are uppercased and given underscores; all others are kept unchanged.
     */
    @JvmStatic
    fun openVpnNormalizeTlsCipher(value: String): String = value.trim()
        .split(*charArrayOf())
        .joinToString(":") { entry ->
            if (!entry.startsWith("TLS-", ignoreCase = true) || !entry.contains("-WITH-", ignoreCase = true)) {
                entry
            } else {
                entry.uppercase().replace('-', '_')
            }
        }

    /**
     * The whole value is uppercased before splitting. The first empty or unknown entry is
     * reported, and an unknown group is named in the message.
     */
    @JvmStatic
    fun openVpnTlsGroups(value: String): String {
        val normalized = value.trim().uppercase()
        if (normalized.isEmpty()) return ""
        for (entry in normalized.split(*charArrayOf())) {
            if (entry.isEmpty()) return vtr(R.string.validation_ovpn_empty_entry)
            if (entry !in TLS_GROUPS) return vtr(R.string.validation_ovpn_tls_group, entry)
        }
        return ""
    }

    @JvmStatic
    fun openVpnDigest(value: String) = Validation.oneOf(value.trim().uppercase(), DIGESTS)

    /**
     * Bounds are passed straight to Validation.int.
     */
    @JvmStatic
    fun openVpnReplayWindow(value: String) = Validation.int(value, min = 0, max = 65536)

    /**
     * Zero is accepted as "disabled", and the maximum of 600_000_000_000 ns is 600 seconds.
     */
    @JvmStatic
    fun openVpnReplayWindowTime(value: String) =
        Validation.duration(value, Validation.DurationRule(allowZeroDisable = true, maximumNs = 600_000_000_000L))

    /**
     * Here zero is not accepted as "disabled", while openVpnPingInterval accepts it. Both share
     * the one-second minimum in durationRule.
     */
    @JvmStatic
    fun openVpnInterval(value: String) = durationRule(value, allowZeroDisable = false)

    @JvmStatic
    fun openVpnPingInterval(value: String) = durationRule(value, allowZeroDisable = true)

    /**
     * Reports a conflict only when the disabled flag is set and the duration is positive. A blank
     * or unparsable duration counts as 0, so it never conflicts.
     */
    @JvmStatic
    fun openVpnPingRestart(conf: OpenVpn): String = when {
        conf.ping_restart_disabled && (durationNs(conf.ping_restart) ?: 0L) > 0L ->
            vtr(R.string.validation_ovpn_ping_restart_disabled)
        else -> ""
    }

    /**
     * Works the same way as openVpnPingRestart, using the renegotiation fields.
     */
    @JvmStatic
    fun openVpnRenegotiate(conf: OpenVpn): String = when {
        conf.renegotiate_disabled && (durationNs(conf.renegotiate_interval) ?: 0L) > 0L ->
            vtr(R.string.validation_ovpn_renegotiate_disabled)
        else -> ""
    }

    /**
     * The range check comes first. After that, 0 passes but values from 1 to 67 are rejected: 50
     * fails and 68 passes.
     */
    @JvmStatic
    fun openVpnFragment(value: String): String {
        val result = Validation.int(value, 0, 65535)
        if (result.isNotEmpty()) return result
        val number = Validation.toInt(value) ?: 0L
        return if (number > 0 && number < 68) vtr(R.string.validation_ovpn_fragment) else ""
    }

    @JvmStatic
    fun openVpnControlWrapKey(conf: OpenVpn): String {
        val wrap = conf.tls.control_wrap
        val hasKey = wrap.key.isNotEmpty() || wrap.key_path.trim().isNotEmpty()
        return when {
            // A key with no type is reported differently by mode: static-key mode gets the
            // wrap_static message, TLS mode gets type-missing. No type and no key passes.
            wrap.type.isEmpty() -> when {
                !hasKey -> ""
                staticMode(conf) -> vtr(R.string.validation_ovpn_wrap_static)
                else -> vtr(R.string.validation_ovpn_wrap_type_missing)
            }

            // An unknown type returns Validation.oneOf's own message. A known type then needs a
            // key, where key_path is trimmed but the inline key is not.
            Validation.oneOf(wrap.type, WRAP_TYPES).isNotEmpty() -> Validation.oneOf(wrap.type, WRAP_TYPES)
            !hasKey -> vtr(R.string.validation_ovpn_wrap_key_missing)
            else -> ""
        }
    }

    /**
     * An empty direction passes. Otherwise it must be "server" or "client", and a valid direction
     * is accepted only when the wrap type is exactly "tls_auth".
     */
    @JvmStatic
    fun openVpnControlWrapDirection(conf: OpenVpn): String {
        val wrap = conf.tls.control_wrap
        if (wrap.direction.isEmpty()) return ""
        val result = Validation.oneOf(wrap.direction, listOf("server", "client"))
        if (result.isNotEmpty()) return result
        return if (wrap.type != "tls_auth") vtr(R.string.validation_ovpn_wrap_direction) else ""
    }

    /**
     * Any error from Validation.hex (1 to 16 bytes, no separators) is replaced by a single
     * key-usage message.
     */
    @JvmStatic
    fun openVpnKeyUsage(value: String): String = when {
        Validation.hex(value, minBytes = 1, maxBytes = 16, allowSeparators = false).isEmpty() -> ""
        else -> vtr(R.string.validation_ovpn_key_usage)
    }

    /**
     * A value that is not a known name needs at least two parts, and each part must be 1 to 9
     * ASCII digits. A single part fails, as does an empty part or any non-digit character.
     */
    @JvmStatic
    fun openVpnExtendedKeyUsage(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty() || trimmed in EKU_NAMES) return ""
        val parts = trimmed.split(*charArrayOf())
        if (parts.size < 2) return vtr(R.string.validation_ovpn_eku)
        for (part in parts) {
            if (part.isEmpty() || part.length > 9 || part.any { it !in '0'..'9' })
                return vtr(R.string.validation_ovpn_eku)
        }
        return ""
    }

    /**
     * remote_certificate_eku (ignoring surrounding blanks) and remote_certificate_tls may not both
     * be set.
     */
    @JvmStatic
    fun openVpnRemoteCertificate(conf: OpenVpn): String {
        val tls = conf.tls
        return when {
            tls.remote_certificate_eku.trim().isEmpty() || tls.remote_certificate_tls.isEmpty() -> ""
            else -> vtr(R.string.validation_ovpn_remote_certificate)
        }
    }

    /**
     * Branches are checked in order, so only one message is shown. For example, disabled with
     * mss_fix 1400 and a mode of "mtu" reports only the value conflict. A mode without a positive
     * value is reported only when mss_fix is not disabled.
     */
    @JvmStatic
    fun openVpnMssFix(conf: OpenVpn): String = when {
        conf.mss_fix_disabled && conf.mss_fix > 0 -> vtr(R.string.validation_ovpn_mss_value_disabled)
        conf.mss_fix_disabled && conf.mss_fix_mode.isNotEmpty() ->
            vtr(R.string.validation_ovpn_mss_mode_disabled)

        conf.mss_fix <= 0 && conf.mss_fix_mode.isNotEmpty() -> vtr(R.string.validation_ovpn_mss_mode_value)
        else -> ""
    }

    /**
     * Flags a conflict whenever other materials exist and the edited one is non-blank. The
     * contents of the materials are not compared.
     */
    @JvmStatic
    fun vpnMaterialConflict(materials: List<String>, editedMaterial: String): String {
        if (materials.isEmpty() || editedMaterial.trim().isEmpty()) return ""
        return vtr(R.string.validation_ovpn_material_conflict)
    }

    /**
     * Format errors from Validation.duration are returned first. After that, a positive value
     * below 1_000_000_000 ns fails: 500_000_000 ns is too short and 1_000_000_000 ns passes. Zero,
     * negative and unparsable values pass here.
     */
    private fun durationRule(value: String, allowZeroDisable: Boolean): String {
        val parsed = Validation.duration(value, Validation.DurationRule(allowZeroDisable = allowZeroDisable))
        if (parsed.isNotEmpty()) return parsed
        val ns = durationNs(value) ?: 0L
        return when {
            ns <= 0 -> ""
            ns < 1_000_000_000L -> vtr(R.string.validation_ovpn_interval_min)
            else -> ""
        }
    }

    /**
     * A blank value returns 0 straight from the function, because the return inside the inline
     * ifEmpty lambda leaves durationNs itself. Only non-blank text reaches parseDurationNs, and a
     * null from it is passed on for callers to default.
     */
    private fun durationNs(value: String): Long? =
        Validation.parseDurationNs(value.trim().ifEmpty { return 0L })

    /**
     * A null is mapped to 1, so unparsable text counts as set, while blank text (0) counts as
     * unset.
     */
    private fun durationSet(value: String): Boolean = (durationNs(value) ?: 1L) != 0L

    /**
     * Empty values and names known to dataCipher pass. A name containing ':', such as
     * "AES-256-GCM:AES-128-GCM", gets its own message.
     */
    @JvmStatic
    fun openVpnCipherName(value: String): String {
        val name = value.trim().uppercase()
        if (name.isEmpty()) return ""
        if (dataCipher(name)) return ""
        return if (':' in name) vtr(R.string.validation_ovpn_cipher_colons)
        else vtr(R.string.validation_ovpn_cipher_name)
    }

    /**
     * An entry counts as set when either its action or its text is non-empty.
     */
    private fun pullFiltersSet(conf: OpenVpn): Boolean = conf.pull_filters
        .any { it.action.isNotEmpty() || it.text.isNotEmpty() }

    /**
     * Matching is case-sensitive, so callers uppercase the name before calling.
     */
    private fun staticCipher(cipher: String) = cipher == "NONE" || cipher in CBC_CIPHERS

    /**
     * Because && binds tighter than ||, the suffix test and the stem lookup together form one
     * alternative: a name with one of the tested suffixes is accepted when its first part, with
     * the last four characters replaced by "-CBC", is in CBC_CIPHERS.
     */
    private fun dataCipher(cipher: String): Boolean = staticCipher(cipher) || cipher in AEAD_CIPHERS ||
        (cipher.endsWith("") || cipher.endsWith("")) &&
        (cipher.dropLast(4) + "-CBC") in CBC_CIPHERS
}
