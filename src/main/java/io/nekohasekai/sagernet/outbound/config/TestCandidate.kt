package io.nekohasekai.sagernet.outbound.config

/**
 * Only id is required; both proxy ids default to -1L.
 */
class TestCandidate @JvmOverloads constructor(

    @JvmField
    val id: Long,

    @JvmField
    val landingProxyId: Long = -1L,

    @JvmField
    val frontProxyId: Long = -1L,

    /** the group name; empty by default */
    @JvmField
    val groupName: String = "",
)
