package io.nekohasekai.sagernet.route

/** Rule-set downloads. */
object RuleSets {

    /** [url] fetched through [mirror], a link prefix; a blank mirror leaves the link as it is. */
    @JvmStatic
    fun mirrorLink(url: String, mirror: String): String =
        if (mirror.isBlank()) url else mirror.trim().trimEnd('/') + "/" + url
}
