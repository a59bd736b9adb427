package io.nekohasekai.sagernet.outbound.config

/**
 * A single chain request: an ordered hop id list emitted under a naming [prefix].
 * [startSuffix] is where the route/tag naming starts.
 *
 * [singToXrayPort], [xrayToSingPort] and [xrayFullConfigPort] default to -1,
 * meaning no such port is set for this chain.
 *
 * [tailDetour] names the outbound the egress hop should `detour` through;
 * empty by default.
 *
 * [origin] is the producer's [HopOrigin]; [HopOrigin.NONE] by default.
 */
class ChainRequest(
    val hopIds: List<Long>,
    val prefix: String,
    val includeProxy: Boolean = false,
    val link: Boolean = true,
    val startSuffix: Int = 0,
    val singToXrayPort: Int = -1,
    val xrayToSingPort: Int = -1,
    val xrayFullConfigPort: Int = -1,
    val soleXrayInbound: Boolean = false,
    val warpWrap: Boolean = false,
    val origin: HopOrigin = HopOrigin.NONE,
    val tailDetour: String = "",
    val tailResolvesViaDns: Boolean = false
)
