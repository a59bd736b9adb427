/*
 * Exit targets, each mapping a stored string to a profile id and a display name; SERVER has id 0
 * and an empty name.
 */
package io.nekohasekai.sagernet.outbound.config

enum class ExitThrough(val value: String, val profileId: Long, val displayName: String) {
    SERVER("server", 0L, ""),
    WARP("warp", -2408L, "Cloudflare WARP");

    companion object {
        // Unknown values fall back to SERVER.
        @JvmStatic fun of(s: String) = entries.find { it.value == s } ?: SERVER
    }
}
