package io.nekohasekai.sagernet.group

import android.annotation.SuppressLint
import android.provider.Settings
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.appUserAgent
import io.nekohasekai.sagernet.ktx.HttpGetOptions

/** How a subscription request presents itself. */
class RequestIdentity(
    val userAgent: String,
    val device: String,
    val sendHwid: Boolean,
    val tlsVersion: String,
    val httpVersion: String,
) {

    /** The request options of a fetch with this identity: the device id and model go only with [sendHwid]. */
    @SuppressLint("HardwareIds")
    fun options(): HttpGetOptions {
        val headers = linkedMapOf("User-Agent" to userAgent)
        if (sendHwid) {
            headers["x-hwid"] = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            headers["x-device-model"] = device
        }
        return HttpGetOptions(headers = headers, tlsVersion = tlsVersion, httpVersion = httpVersion)
    }

    companion object {
        /** The identity used for [group]'s requests: its own values over the global defaults; null gives the defaults. */
        fun resolve(group: ProxyGroup?): RequestIdentity {
            val own = group?.subOptions
            return RequestIdentity(
                own?.userAgent?.ifEmpty { null } ?: appUserAgent(),
                own?.device?.ifEmpty { null } ?: android.os.Build.MODEL ?: "",
                own?.sendHwid ?: false,
                own?.tlsVersion.orEmpty(),
                own?.httpVersion.orEmpty(),
            )
        }
    }
}
