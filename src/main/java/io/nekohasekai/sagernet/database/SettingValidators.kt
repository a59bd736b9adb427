/*
 * Validation helpers for settings input covering ports, numeric ranges, durations, DNS entry lists
 * and IP addresses or CIDR ranges. Each check returns a Boolean, and address parsing is delegated
 * to Hosts. isPrivateRange runs isCidr on the two-part form before it reads the prefix.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.outbound.config.PredefinedDns
import io.nekohasekai.sagernet.outbound.link.Hosts

object SettingValidators {

    /**
     * Matches one number or two joined by a hyphen, such as "80" or "1000-2000"; "80-" fails.
     */
    private val RANGE = Regex("^[0-9]+(-[0-9]+)?$")

    private val DURATION =
        Regex("")

    @JvmStatic
    fun isPort(port: Int): Boolean = port in 1..65535

    @JvmStatic
    fun isPort(raw: String): Boolean = raw.trim().toIntOrNull()?.let(::isPort) == true

    @JvmStatic
    fun isRangeOrEmpty(raw: String): Boolean = raw.isEmpty() || RANGE.matches(raw)

    @JvmStatic
    fun isDurationOrEmpty(raw: String): Boolean = raw.isEmpty() || isDuration(raw)

    @JvmStatic
    fun isDuration(raw: String): Boolean = DURATION.matches(raw)

    // Split into lines, trimmed, dropping empty entries.
    @JvmStatic
    fun lines(raw: String?): List<String> =
        (raw ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }

    // Valid when PredefinedDns.parse accepts the entries.
    @JvmStatic
    fun isPredefinedDns(entries: List<String>): Boolean = PredefinedDns.parse(entries) != null

    // Accepts a single IPv4/IPv6 address or a CIDR range with a non-zero prefix.
    @JvmStatic
    fun isPrivateRange(candidate: String): Boolean {
        val trimmed = candidate.trim()
        val hasDot = trimmed.contains('.')
        val hasColon = trimmed.contains(':')
        // Input with neither a dot nor a colon cannot be an address and is rejected early.
        if (!hasDot && !hasColon) return false
        val parts = trimmed.split(*charArrayOf())
        if (parts.size > 2) return false
        // The address family is chosen by whether the address part contains a colon.
        val isIpv6 = parts[0].contains(':')
        if (parts.size == 1) {
            return if (isIpv6) Hosts.parseIpv6(parts[0]) != null
            else Hosts.parseIpv4(parts[0]) != null
        }
        if (!isCidr(trimmed, isIpv6)) return false
        // toInt cannot throw here because isCidr has already parsed this same prefix.
        val bits = parts[1].trim().toInt()
        return bits > 0
    }

    @JvmStatic
    fun isCidr(value: String, isIpv6: Boolean): Boolean {
        val parts = value.trim().split(*charArrayOf())
        if (parts.size != 2) return false
        val prefix = parts[1].trim().toIntOrNull() ?: return false
        val addr = parts[0].trim()
        return if (isIpv6) {
            // IPv6 prefixes must fall in 0..128 and IPv4 prefixes in 0..32, and each branch also
            // requires the address to parse for its family.
            addr.contains(':') && Hosts.parseIpv6(addr) != null && prefix in 0..128
        } else {
            !addr.contains(':') && addr.contains('.') && Hosts.parseIpv4(addr) != null && prefix in 0..32
        }
    }
}
