/*
 * Validates Xray VLESS outbound settings: each public check returns an empty string when the value
 * is acceptable and otherwise a localized message from vtr. xrayVlessEncryption splits the string
 * into mode, rtt and trailing fields. It sends key fields to the ML-KEM coefficient check and the
 * collected padding specs to xrayVlessPaddingProblem. The vision and XDrive checks are
 * independent, share no state and need no call order.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.common.normalizeXrayNetwork
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/** Checks for Xray VLESS encryption strings, padding, flow and XDrive settings. */
object XrayVlessChecks {

    // ML-KEM-768 encapsulation key: every 12-bit coefficient packed into the first 1152 bytes must be below q=3329.
    private fun mlkem768KeyValid(bs: ByteArray?): Boolean {
        if (bs == null || bs.size != 1184) return false // avoid out-of-bounds reads below
        var i = 0
        // Each pass reads 3 bytes holding two 12-bit coefficients, so 384 passes cover 768
        // coefficients, and the trailing 32 bytes are not checked. Example: bytes 0x01, 0x0D give
        // a first coefficient of 0x001 | 0xD00 = 3329, which fails.
        while (i < 1152) {
            if ((bs[i].toInt() and 0xFF) or ((bs[i + 1].toInt() and 0xF) shl 8) >= 3329) return false
            if ((bs[i + 1].toInt() and 0xFF shr 4) or ((bs[i + 2].toInt() and 0xFF) shl 4) >= 3329) return false
            i += 3
        }
        return true
    }

    /**
     * Padding number: unsigned decimal integer with an optional leading `+`.
     * Anything else (other prefixes, signs, underscores, whitespace) yields null.
     */
    private fun xrayPaddingNumber(s: String): Long? {
        // Only one plus is dropped, so "++5" and "-5" fail the digit test, and toLongOrNull still
        // rejects digit runs too long for a Long. "+035" gives 35.
        val t = s.removePrefix("+")
        if (t.isEmpty() || t.any { it !in '0'..'9' }) return null
        return t.toLongOrNull()
    }

    /**
     * Empty input is an error, while the literal none means no encryption and passes. Otherwise at
     * least four fields are needed, with field 1 as the mode and field 2 as the rtt, or a format
     * error is returned.
     */
    @JvmStatic
    fun xrayVlessEncryption(enc: String): String {
        if (enc.isEmpty()) {
            return vtr(R.string.validation_xray_vless_encryption_none)
        }
        if (enc == "none") return ""
        var nfsKeyDetected = false
        val paddingDetect = mutableListOf<String>()
        val fields = enc.split(*charArrayOf())
        if (fields.size >= 4 && fields[0] == "") {
            val mode = fields[1]
            val rtt = fields[2]
            if (mode != "native" && mode != "" && mode != "random") {
                return vtr(R.string.validation_xray_vless_encryption_mode)
            }
            if (rtt != "" && rtt != "") {
                return vtr(R.string.validation_xray_vless_encryption_rtt)
            }
            // Entries shorter than 20 characters are padding specs and must all come before the
            // first key.
            for (i in 3 until fields.size) {
                val p = fields[i]
                if (p.length < 20) {
                    if (nfsKeyDetected) {
                        return vtr(R.string.validation_xray_vless_encryption_padding_order)
                    }
                    paddingDetect += p
                    continue
                }
                nfsKeyDetected = true
                val b1 = Validation.base64Key(p, 32, true, false)
                // A field accepted by the 32-byte check (an empty result from base64Key) needs
                // nothing more. Otherwise it must pass the 1184-byte check and then the ML-KEM
                // coefficient check.
                if (b1.isEmpty()) continue
                if (Validation.base64Key(p, 1184, true, false).isNotEmpty()) {
                    return vtr(R.string.validation_xray_vless_encryption_key)
                }
                // If decode yields null, the null guard in mlkem768KeyValid rejects it.
                val key = Base64Strict.decode(p.trim(), true)
                if (!mlkem768KeyValid(key)) {
                    return vtr(R.string.validation_xray_vless_encryption_mlkem)
                }
            }
            if (!nfsKeyDetected) {
                return vtr(R.string.validation_xray_vless_encryption_no_key)
            }
            return xrayVlessPaddingProblem(paddingDetect)
        }
        return vtr(R.string.validation_xray_vless_encryption_format)
    }

    /**
     * Every spec needs three decimal numbers, and parts past the third are ignored. The returns
     * inside the inline lambdas leave this function at the first bad spec.
     */
    private fun xrayVlessPaddingProblem(paddingDetect: List<String>): String {
        var paddingTotal = 0L
        paddingDetect.forEachIndexed { index, padding ->
            val parts = padding.split(*charArrayOf())
            val values = LongArray(3) { idx ->
                val raw = parts.getOrNull(idx)
                if (raw == null) return vtr(R.string.validation_xray_vless_padding_format)
                xrayPaddingNumber(raw) ?: return vtr(R.string.validation_xray_vless_padding_format)
            }
            // Only the first spec has minimums: 100, 35 and 35.
            if (index == 0 && (values[0] < 100 || values[1] < 35 || values[2] < 35)) {
                return vtr(R.string.validation_xray_vless_padding_first)
            }
            // Only even-indexed specs count, each adding the larger of its second and third
            // values, with step and sum capped at 65554. Example: (100, 35, 500), then (x, 40000,
            // 30000) at index 2 gives 40500, and (x, 30000, 0) at index 4 reaches 65554, which
            // fails below.
            if (index % 2 == 0) {
                paddingTotal = minOf(
                    paddingTotal + minOf(maxOf(values[1], values[2]), 65554L),
                    65554L
                )
            }
        }
        if (paddingTotal > 65553L) {
            return vtr(R.string.validation_xray_vless_padding_total)
        }
        return ""
    }

    /**
     * Flows outside the prefix test and encrypted VLESS skip this check. Otherwise the network
     * must normalize to empty or raw, with tls or reality security.
     */
    @JvmStatic
    fun xrayVlessVision(flow: String, encryption: String, network: String, security: String): String {
        if (!flow.startsWith("") || XrayVless.isVlessEncrypted(encryption)) return ""
        val neteffective = normalizeXrayNetwork(network)
        if ((neteffective.isEmpty() || neteffective == "raw") && (security == "tls" || security == "reality")) {
            return ""
        }
        return vtr(R.string.validation_xray_vless_vision)
    }

    @JvmStatic
    fun xrayXDriveEncryption(encryption: String, network: String): String {
        if (normalizeXrayNetwork(network.trim()) != "xdrive") return ""
        if (XrayVless.isVlessEncrypted(encryption.trim())) return ""
        return vtr(R.string.validation_xray_xdrive_encryption)
    }

    @JvmStatic
    fun xrayXDriveFlow(flow: String, network: String): String {
        val f = flow.trim()
        if (normalizeXrayNetwork(network.trim()) != "xdrive") return ""
        // XDrive accepts only an empty flow or none, in any letter case.
        if (f.isEmpty() || f.equals("none", ignoreCase = true)) return ""
        return vtr(R.string.validation_xray_xdrive_flow)
    }

    @JvmStatic
    fun xrayXDriveMux(mux: Int, network: String): String {
        if (normalizeXrayNetwork(network.trim()) != "xdrive") return ""
        // On XDrive only a mux value of 2 is rejected.
        return if (mux == 2) vtr(R.string.validation_xray_xdrive_mux) else ""
    }

}
