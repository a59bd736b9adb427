/*
 * Checks a UDP/443 mode string against xrayXudpProxyUDP443Modes and returns the message from
 * Validation.oneOf.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.validation.Validation

object XrayMuxChecks {

    @JvmStatic
    fun xrayXudpProxyUDP443(raw: String): String = Validation.oneOf(raw, xrayXudpProxyUDP443Modes)
}
