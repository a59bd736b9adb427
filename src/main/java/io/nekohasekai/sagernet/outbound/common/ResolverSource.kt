package io.nekohasekai.sagernet.outbound.common

/**
 * A profile's resolver source: newline-separated resolver lines OR an IP-list profile
 * (a negative [ipListId] means none is selected). Holds no Android dependency.
 */
data class ResolverSource(@JvmField var lines: List<String> = emptyList(), @JvmField var ipListId: Int = -1) {
    /** True when the IP-list source is selected. */
    fun hasIpList(): Boolean = ipListId >= 0

    /**
     * True when there is nothing to run. A selected IP list is never empty; otherwise the source is
     * empty when every line is blank or a '#' comment.
     */
    fun isEmpty(): Boolean {
        if (hasIpList()) return false
        // Lines are trimmed before the '#' test, so an indented comment still counts; an empty
        // list is empty too.
        return lines.all { it.trim().isEmpty() || it.trim().startsWith("#") }
    }
}
