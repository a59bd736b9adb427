/*
 * Pairs an optional profile with a list of chain groups; NONE holds neither and is one shared
 * instance.
 */
package io.nekohasekai.sagernet.outbound.config

import io.nekohasekai.sagernet.outbound.Outbound

class HopOrigin(val profile: Outbound? = null, val groups: List<ChainGroup> = emptyList()) {

    companion object {
        val NONE = HopOrigin()
    }
}
