package io.nekohasekai.sagernet.outbound.config

/**
 * Result of building a chain step's hops, carrying the merged config and the
 * side-channel maps.
 *
 * [tagToProbe] maps a tag to its [ChainStepProbe].
 * [invalidHops] lists the indices of hops that could not be built.
 */
class ChainStepBuild(
    @JvmField val error: String = "",
    @JvmField val build: GeneratedConfig? = null,
    @JvmField val tagToProbe: Map<String, ChainStepProbe> = emptyMap(),
    @JvmField val invalidHops: Set<Int> = emptySet(),
    /** Endpoint tags emitted for this step (empty by default). */
    @JvmField val vpnEndpointTags: List<String> = emptyList(),
    /** Whether a landing is wired for this step. */
    @JvmField val hasLanding: Boolean = false
)
