/*
 * Validates the settings of an xray outbound one field at a time. Most functions return either a
 * localized message or an empty string, so a caller can test `isNotEmpty()` to find a problem;
 * some take a second value (mode, security, folder, endpoint) because a field is only valid in
 * combination with it. Many delegate range and format work to the shared `Validation` helpers. The
 * finalmask and XHTTP download-leg checks instead append `Issue`s to a caller-owned list, with
 * JSON paths built from `pathPrefix`, and work on `root.copy()` rather than on `root` itself.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.vtr
import kotlin.math.pow
import kotlin.text.Charsets

/**
 * Per-field validators for the xray outbound. Each returns a message built with
 * `vtr(R.string.…)`, or `""` when the value is valid; the mask and download-leg checks add
 * their findings to the given [Issue] list instead.
 *
 * The functions are stateless — the caller passes in the values they'd otherwise read off a bean.
 */
internal object XrayChecks {

    @JvmStatic
    fun xrayHeadersHost(host: List<String>): String {
        // The list alternates names and values, so only even indices are header names; for
        // example, ["Host", "a", "User-Agent", "b"] is rejected because index 0 matches
        // case-insensitively.
        for (i in host.indices step 2) {
            val name = host[i].trim()
            if (name.equals("host", ignoreCase = true)) {
                return vtr(R.string.validation_xray_headers_host)
            }
        }
        return ""
    }

    @JvmStatic
    fun xrayRealityNetwork(security: String, network: String): String {
        val m = normalizeXrayNetwork(network.trim())
        // An empty network passes, and so does any security other than reality; the network is
        // compared after normalization, so aliases that normalize to raw, xhttp or grpc are
        // accepted.
        if (security.trim().lowercase() == "reality" && m.isNotEmpty() &&
            m != "raw" && m != "xhttp" && m != "grpc"
        ) {
            return vtr(R.string.validation_xray_reality_network)
        }
        return ""
    }

    /**
     * 4294967295 is the largest unsigned 32-bit value.
     */
    @JvmStatic
    fun xrayKCPCapacity(value: String): String =
        Validation.int(value, 0, 4294967295L)

    @JvmStatic
    fun xrayKCPCwndMultiplier(value: String): String =
        Validation.int(value, 1, 4294967295L)

    @JvmStatic
    fun xrayKCPMaxSendingWindow(value: String, mtu: String): String {
        val err = Validation.int(value, 0, 4294967295L)
        if (err.isNotEmpty()) return err
        val window = Validation.toInt(value.trim())
        // An unparsable or blank MTU falls back to 1350, so a window of 1000 with a blank MTU is
        // rejected and the message cites 1350.
        val mtuValue = Validation.toInt(mtu.trim()) ?: 1350L
        // A non-positive MTU disables the window comparison entirely.
        if (window != null && mtuValue > 0L && (window < mtuValue)) {
            return vtr(R.string.validation_xray_kcp_window_mtu, mtuValue.toString())
        }
        return ""
    }

    @JvmStatic
    fun xrayKCPMtu(value: String): String = Validation.int(value, 21, 8192)

    @JvmStatic
    fun xrayKCPTti(value: String): String = Validation.int(value, 10, 1000)

    @JvmStatic
    fun xrayNetwork(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        // The message echoes the trimmed input rather than its normalized form.
        if (normalizeXrayNetwork(trimmed) in xrayNetworks) return ""
        return vtr(R.string.validation_xray_network, trimmed)
    }

    @JvmStatic
    fun xrayPinnedSha256(value: String): String =
        Validation.eachItem(value, Validation.Split.Comma, {
            // Colon separators are dropped, so "AB:CD:…" written as 32 byte pairs becomes 64 hex
            // digits; every comma-separated item must be exactly 64 hex digits.
            val hex = it.replace(":", "")
            if (Validation.hex(hex, 64, 64, true, Empty.Required).isEmpty()) {
                ""
            } else {
                vtr(R.string.validation_xray_pinned_sha256)
            }
        })

    @JvmStatic
    fun xraySecurity(value: String): String {
        val trimmed = value.trim()
        // Matching is case-insensitive, and a blank value counts as valid.
        if (trimmed.lowercase() in listOf("", "none", "tls", "reality")) return ""
        return vtr(R.string.validation_xray_security, trimmed)
    }

    @JvmStatic
    fun xrayEchConfigList(value: String, serverAddress: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        // A value without "://" is treated as an inline config and only has to be valid base64.
        if ("://" !in trimmed) {
            val err = Validation.base64(trimmed)
            if (err.isNotEmpty()) return vtr(R.string.validation_xray_ech_config)
            return ""
        }
        var domain = ""
        // Text before the first '+' is taken as the domain to look up the config for.
        val colon = trimmed.indexOf('+')
        if (colon >= 0) {
            domain = trimmed.substring(0, colon).trim()
        } else {
            // A bare IP server address gives no domain to fetch the config for.
            val address = serverAddress.trim()
            if (address.isNotEmpty() &&
                Validation.ip(address.replace("[", "").replace("]", "")).isNotEmpty()
            ) {
                domain = address
            }
        }
        if (domain.isEmpty()) return vtr(R.string.validation_xray_ech_domain)
        return ""
    }

    @JvmStatic
    fun xraySpiderX(value: String): String {
        val trimmed = value.trim()
        // A blank value or any value starting with '/' passes.
        if (trimmed.isEmpty() || trimmed.startsWith('/')) return ""
        return vtr(R.string.validation_xray_spiderx)
    }

    @JvmStatic
    fun xrayFingerprint(value: String, reality: Boolean): String {
        val fingerprint = value.trim().lowercase()
        if (fingerprint.isEmpty()) return ""
        // The hellogolang check runs before the list lookup, so it rejects that fingerprint for
        // reality even if the list contains it.
        if (reality && fingerprint == "hellogolang") {
            return vtr(R.string.validation_xray_reality_hellogolang)
        }
        if (fingerprint in XRAY_STREAM_FINGERPRINTS) return ""
        return vtr(R.string.validation_xray_fingerprint, value.trim())
    }

    @JvmStatic
    fun xrayMldsa65Verify(value: String): String =
        Validation.base64Key(value, 1952, true, false, Empty.Allowed)

    @JvmStatic
    fun xrayPaddingMethod(value: String): String =
        Validation.oneOf(value, listOf("", "repeat-x", "tokenish"))

    @JvmStatic
    fun xrayPaddingPlacement(value: String): String =
        Validation.oneOf(value, listOf("", "queryInHeader", "cookie", "header", "query"))

    @JvmStatic
    fun xrayCipherSuites(value: String): String {
        // Only the first unknown suite is reported; a suite is accepted whether it appears in the
        // secure list or the insecure list.
        for (suite in splitCipherSuites(value)) {
            if (suite !in TLS_SECURE_CIPHER_SUITES && suite !in TLS_INSECURE_CIPHER_SUITES) {
                return vtr(R.string.validation_xray_cipher_unknown, suite)
            }
        }
        return ""
    }

    @JvmStatic
    fun xrayCipherSuitesNeedUnsafe(value: String, security: String): String {
        // Any non-empty suite list requires the security value "unsafe", compared
        // case-insensitively.
        if (splitCipherSuites(value).isNotEmpty()) {
            if (security.trim().lowercase() != "unsafe") {
                return vtr(R.string.validation_xray_cipher_need_unsafe)
            }
        }
        return ""
    }

    @JvmStatic
    fun xrayUplinkDataPlacement(value: String, mode: String): String {
        val error = Validation.oneOf(value, xrayXhttpUplinkDataPlacements)
        if (error.isNotEmpty()) return error
        val placement = value.trim()
        // Cookie and header placement require the mode to be exactly "packet-up" after trimming;
        // the mode comparison is case-sensitive.
        if ((placement == "cookie" || placement == "header") &&
            mode.trim() != "packet-up"
        ) {
            return vtr(R.string.validation_xray_uplink_placement_mode)
        }
        return ""
    }

    @JvmStatic
    fun xrayUplinkMethod(value: String, mode: String): String {
        // The method is compared case-insensitively, but the mode must be exactly "packet-up".
        if (value.trim().uppercase() == "GET" && mode.trim() != "packet-up") {
            return vtr(R.string.validation_xray_uplink_get_mode)
        }
        return ""
    }

    @JvmStatic
    fun xrayMetaPlacement(value: String): String =
        Validation.oneOf(value, xrayXhttpMetaPlacements)

    @JvmStatic
    fun xraySessionId(metaPlacement: String, paddingBytes: String): String {
        if (metaPlacement.isEmpty()) return ""
        // If the placement has no entry in the table map, the placement text itself is used as the
        // character set.
        val table = XRAY_SESSION_ID_TABLES[metaPlacement] ?: metaPlacement
        val charset = table.toByteArray(Charsets.UTF_8)
        // An unparsable padding range produces no message here.
        val range = xrayStreamRange(paddingBytes) ?: return ""
        val minimum = range.first
        val maximum = range.second
        if (minimum <= 0) return vtr(R.string.validation_xray_session_length)
        // Number of distinct ids the charset can form over the length range, capped at 2^31.
        val branches = if (charset.size == 1) {
            (maximum - minimum + 1).toDouble()
        } else {
            var total = 0.0
            var length = minimum
            // The loop stops as soon as the total reaches 2^31; for example, a 16-byte charset
            // with lengths 8..8 gives 16^8 = 4294967296 and passes, while lengths 7..7 give only
            // 268435456 and fail.
            while (length <= maximum && (total < 2147483648.0)) {
                total += charset.size.toDouble().pow(length.toDouble())
                length += 1
            }
            total
        }
        if (branches < 2147483648.0) return vtr(R.string.validation_xray_session_room)
        for (b in charset) {
            // `and` binds tighter than `>=`, so any byte with its high bit set, meaning any
            // non-ASCII character, is rejected.
            if (b.toInt() and 0xFF >= 128) return vtr(R.string.validation_xray_session_ascii)
        }
        return ""
    }

    @JvmStatic
    fun xrayXmuxExclusive(maxReuse: String, maxRequests: String): String {
        val reuse = xrayStreamRange(maxReuse) ?: return ""
        val requests = xrayStreamRange(maxRequests) ?: return ""
        // Only the upper bounds matter: the two limits are mutually exclusive once both maxima are
        // positive, and an unparsable value skips the check.
        if (reuse.second > 0 && requests.second > 0) {
            return vtr(R.string.validation_xray_xmux_exclusive)
        }
        return ""
    }

    @JvmStatic
    fun xrayXPaddingBytes(paddingBytes: String): String {
        // When the text is not a stream range, the int32 range check supplies the message instead.
        val r = xrayStreamRange(paddingBytes) ?: return xrayInt32Range(paddingBytes)
        val min = r.first
        val max = r.second
        // Bounds must be both zero or both positive; for example, "0-100" is rejected and
        // "100-1000" passes.
        if ((min == 0L && max == 0L) || (min > 0L && max > 0L)) return ""
        return vtr(R.string.validation_xray_padding_bounds)
    }

    @JvmStatic
    fun xrayInt32Range(value: String): String =
        Validation.intOrRange(value, -2147483648L, 2147483647L, Empty.Allowed, true)

    @JvmStatic
    fun xrayXHTTPMode(value: String): String =
        Validation.oneOf(value, listOf("") + xrayXhttpModes)

    @JvmStatic
    fun xrayXDriveService(value: String): String {
        if (value.trim() in xrayXDriveServices) return ""
        return vtr(R.string.validation_xray_xdrive_service)
    }

    @JvmStatic
    fun xrayXDriveFolder(folder: String, mode: String): String {
        val path = folder.trim()
        // For s3 the mode holds a key prefix, which must be non-blank and must pass `xdriveS3Name`
        // once a trailing '/' is removed.
        if (path == "s3") {
            val prefix = mode.trim()
            if (prefix.isEmpty()) {
                return vtr(R.string.validation_xray_xdrive_s3_prefix_empty)
            }
            if (!xdriveS3Name(prefix.removeSuffix("/"))) {
                return vtr(R.string.validation_xray_xdrive_s3_prefix)
            }
            return ""
        }
        // For other folders a non-blank mode always passes, and a blank mode is rejected only for
        // google-drive and local, each with its own message.
        if (mode.trim().isNotEmpty()) return ""
        if (path != "google-drive" && path != "local") return ""
        if (path == "local") return vtr(R.string.validation_xray_xdrive_folder_local)
        return vtr(R.string.validation_xray_xdrive_folder_drive)
    }

    @JvmStatic
    fun xrayXDriveFrontPort(value: String): String = Validation.port(value, Empty.Allowed)

    @JvmStatic
    fun xrayXDriveFrontPortAlone(value: String, frontAddress: String): String {
        val port = value.trim()
        val address = frontAddress.trim()
        if (port.isNotEmpty() && address.isEmpty()) {
            return vtr(R.string.validation_xray_xdrive_front_port_alone)
        }
        return ""
    }

    @JvmStatic
    fun xrayXDriveSecrets(folder: String, credentials: List<String>): String {
        when (folder.trim()) {
            "google-drive" -> {
                // google-drive needs exactly three non-blank credentials.
                if (credentials.size != 3 || credentials.any { it.trim().isEmpty() }) {
                    return vtr(R.string.validation_xray_xdrive_secrets)
                }
            }

            "s3" -> {
                // s3 needs two or three entries with the first two non-blank; because `||`
                // short-circuits, indices 0 and 1 are only read once the size is known to be at
                // least 2.
                if (credentials.size !in 2..3 ||
                    credentials[0].trim().isEmpty() || credentials[1].trim().isEmpty()
                ) {
                    return vtr(R.string.validation_xray_xdrive_s3_secrets)
                }
                if (credentials.any { !xdriveHeaderValue(it) }) {
                    return vtr(R.string.validation_xray_xdrive_s3_keys_control)
                }
                // The access key, at index 0, must not contain '/', space, ',' or tab; folders
                // other than these two skip all credential checks.
                if (credentials[0].any { it == '/' || it == ' ' || it == ',' || it == '\t' }) {
                    return vtr(R.string.validation_xray_xdrive_s3_access_key)
                }
            }
        }
        return ""
    }

    @JvmStatic
    fun xrayXDriveS3Endpoint(folder: String, endpoint: String): String {
        if (folder.trim() != "s3") return ""
        val value = endpoint.trim()
        if (value.isEmpty()) return vtr(R.string.validation_xray_xdrive_s3_endpoint_empty)
        val link = LinkParser.parse(value)
        val scheme = link.scheme.lowercase()
        val rest = value.indexOf("://").let { if (it == -1) "" else value.substring(it + 3) }
        val slash = rest.indexOf('/')
        val path = if (slash >= 0) rest.substring(slash) else ""
        // The endpoint must be plain http or https with a host, no user info, no query or
        // fragment, and no brackets in the path.
        val ok = xrayStrictUrlText(value) &&
            !path.contains('[') && !path.contains(']') &&
            link.isValid && (scheme == "https" || scheme == "http") &&
            link.host.isNotEmpty() && link.userName.isEmpty() && link.password.isEmpty() &&
            '?' !in value && '#' !in value
        if (ok) return ""
        return vtr(R.string.validation_xray_xdrive_s3_endpoint)
    }

    @JvmStatic
    fun xrayXDriveS3Bucket(
        folder: String,
        bucket: String,
        endpoint: String,
        disableChecks: Boolean,
    ): String {
        if (folder.trim() != "s3") return ""
        // The bucket name is checked exactly as given, without trimming.
        val name = bucket
        if (name.isEmpty()) return vtr(R.string.validation_xray_xdrive_s3_bucket_empty)
        if (name.contains('/') || !xdriveS3Name(name)) {
            return vtr(R.string.validation_xray_xdrive_s3_bucket)
        }
        // `disableChecks` skips only the DNS-name and IP-host rules; the basic name rules above
        // still apply.
        if (disableChecks) return ""
        if (!XRAY_S3_DNS_BUCKET.matches(name) ||
            name.contains("..") || name.startsWith('.') || name.endsWith('.')
        ) {
            return vtr(R.string.validation_xray_xdrive_s3_bucket_dns)
        }
        val host = LinkParser.parse(endpoint.trim()).host
        // An empty result means the endpoint host is an IP address, which is rejected for a
        // DNS-style bucket.
        if (Validation.ip(host).isEmpty()) {
            return vtr(R.string.validation_xray_xdrive_s3_bucket_ip)
        }
        return ""
    }

    @JvmStatic
    fun xrayXDriveS3Region(folder: String, region: String): String {
        if (folder.trim() != "s3") return ""
        if (!xdriveHeaderValue(region)) {
            return vtr(R.string.validation_xray_xdrive_s3_region)
        }
        // The region must pass `xdriveHeaderValue` and must not contain '/', ',', space or tab;
        // both failures give the same message.
        if (region.any { it == '/' || it == ',' || it == ' ' || it == '\t' }) {
            return vtr(R.string.validation_xray_xdrive_s3_region)
        }
        return ""
    }

    @JvmStatic
    fun xrayXDriveTemplate(service: String, validConfig: JsonObject): String {
        // Reports a problem only when the service is "template" and the config object is empty.
        if (service.trim() == "template" && !validConfig.isNotEmpty()) {
            return vtr(R.string.validation_xray_xdrive_template)
        }
        return ""
    }

    @JvmStatic
    fun xrayXDriveTuning(value: String): String = Validation.int(value, 0, 4294967295L)

    @JvmStatic
    @JvmOverloads
    fun xrayFinalmask(
        out: MutableList<Issue>,
        pathPrefix: String,
        root: JsonObject,
        requireXdns: Boolean = false,
    ) {
        // `udpBase`, when present, is the JSON path of the udp array; otherwise the path is built
        // from the prefix. A missing or non-array udp value is treated as an empty list.
        val (udpArray, udpBase) = xrayLast(xrayRoot(root.copy(), pathPrefix), "udp", true)
        val path = udpBase ?: (pathPrefix + "udp")

        // Once an xdns mask appears, only filter masks may follow it.
        var firstXdns = -1
        var xdnsTerminator = false
        for ((index, mask) in (udpArray as? JsonArray ?: JsonArray()).withIndex()) {
            val type = xrayMaskType(mask)
            // `xdnsTerminator` makes sure the error is reported once, always at the first xdns
            // index; for example, the types [xdns, filter, other, xdns] give a single error at
            // [0].type when index 2 is reached.
            if (firstXdns >= 0 && !xdnsTerminator && type != "filter") {
                xdnsTerminator = true
                out.addIssue(
                    Severity.Error,
                    "$path[$firstXdns].type",
                    vtr(R.string.validation_xray_xdns_last),
                )
            }
            if (type == "xdns") {
                if (firstXdns < 0) firstXdns = index
                // Every xdns mask, including ones after the reported error, still gets its own
                // field checks.
                xrayXdnsIssues(out, "$path[$index].", mask as JsonObject, requireXdns)
            }
        }
    }

    @JvmStatic
    fun xrayXHTTPDownloadLeg(
        out: MutableList<Issue>,
        pathPrefix: String,
        root: JsonObject,
    ) {
        // Download-endpoint checks run only when the stream dials XHTTP, and
        // `xrayDownloadEndpoint` adds its findings to `out`.
        xrayEditLive(xrayRoot(root.copy(), pathPrefix), "streamSettings", false) { stream ->
            if (xrayDialsXhttp(stream)) {
                xrayEditDownloadLeg(stream) { download ->
                    xrayDownloadEndpoint(out, download)
                }
            }
        }
    }
}
