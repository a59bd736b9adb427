/*
 * Immutable hop-chain settings where only prefix is required; every default is off, empty or zero
 * except link, which is true.
 */
package io.nekohasekai.sagernet.outbound.config

class HopChainOptions(
    val prefix: String,
    val includeProxy: Boolean = false,
    val link: Boolean = true,
    val startSuffix: Int = 0,
    val markIngress: Boolean = false,
    val warpWrap: Boolean = false,
    val tailDetour: String = "",
    val tailResolvesViaDns: Boolean = false,
)
