package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/** MasterDNS field checks; "" means the value is fine. */
object MasterDnsChecks {

    /** Every method but "none" needs a key. */
    @JvmStatic
    fun masterDnsEncryptionKey(method: String, key: String): String =
        if (method == "none") "" else Validation.required(key)

    /** How many copies of each packet are sent: 1 to 12, or 0 (unset) for the default. */
    @JvmStatic
    fun masterDnsDuplication(value: Int): String = Validation.int(value.toString(), 0L, 12L, Empty.Required)

    /** An MTU pair: each 0 (probe) or within [low]..[high], and the minimum not above the maximum. */
    @JvmStatic
    fun masterDnsMtuRange(min: Int, max: Int, low: Int, high: Int): String {
        for (value in listOf(min, max)) {
            if (value != 0) Validation.int(value.toString(), low.toLong(), high.toLong()).let { if (it.isNotEmpty()) return it }
        }
        return if (min != 0 && max != 0 && min > max) vtr(R.string.validation_masterdns_mtu_order) else ""
    }
}
