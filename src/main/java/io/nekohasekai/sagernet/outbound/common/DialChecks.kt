package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Family
import io.nekohasekai.sagernet.validation.Validation

/** Shared dial-field validators. */
object DialChecks {

    /**
     * Validates a `bind_address6` value, admitting an IPv6 zone suffix (`addr%zone`).
     *
     * A zone that itself contains no `:` is stripped before the address is checked; otherwise the
     * whole value is validated as an IPv6 address, with an empty value allowed.
     */
    @JvmStatic
    fun bindAddress6(value: String): String {
        val trimmed = value.trim()
        val pct = trimmed.indexOf('%')
        // The zone is stripped only when both the address and the zone are non-empty. For example,
        // "fe80::1%eth0" checks "fe80::1" with empty not allowed, while "fe80::1%" is validated
        // whole.
        if (pct in 1 until trimmed.length - 1 && !trimmed.substring(pct + 1).contains(':')) {
            return Validation.ip(trimmed.substring(0, pct), Family.V6)
        }
        return Validation.ip(trimmed, Family.V6, Empty.Allowed)
    }

}
