package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.appUserAgent

/** How a subscription request presents itself. */
class RequestIdentity(
    val userAgent: String,
    val device: String,
    val sendHwid: Boolean,
    val tlsVersion: String,
    val httpVersion: String,
) {
    companion object {
        /** The identity used for [group]'s requests; null gives the global defaults. */
        fun resolve(group: ProxyGroup?): RequestIdentity =
            RequestIdentity(appUserAgent(), android.os.Build.MODEL ?: "", false, "", "")
    }
}
