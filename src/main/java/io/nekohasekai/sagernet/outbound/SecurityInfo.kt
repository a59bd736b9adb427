package io.nekohasekai.sagernet.outbound

/**
 * Security classification of an outbound.
 *
 * [isDangerous] holds for a [SecurityLevel.None] or [SecurityLevel.Weak] [level]; [isInsecure]
 * additionally requires that [compromised] is not set.
 */
data class SecurityInfo(
    val label: String = "",
    val transport: String = "",
    val level: SecurityLevel = SecurityLevel.Unknown,
    val caVerified: Boolean = false,
    val compromised: Boolean = false,
    val publicLeg: Boolean = false,
) {
    /**
     * Unknown and every other level are never dangerous, so an unclassified outbound is neither
     * dangerous nor insecure.
     */
    val isDangerous: Boolean get() = level == SecurityLevel.None || level == SecurityLevel.Weak

    val isInsecure: Boolean get() = isDangerous && !compromised
}
