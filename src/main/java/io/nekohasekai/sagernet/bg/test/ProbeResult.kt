package io.nekohasekai.sagernet.bg.test

/**
 * One profile's outcome in a test sweep: its [latency] (URL test), exit [ip] and [country] (IP
 * test), [serviceTestResults] (service check) or [dlSpeed], [ulSpeed] and [server] (speed test), or
 * an [error]. [record] = false marks a result
 * that is shown but not stored on the profile.
 */
class ProbeResult @JvmOverloads constructor(
    val id: Long,
    val latency: Int = 0,
    val ip: String? = null,
    val country: String? = null,
    val error: String = "",
    val record: Boolean = true,
    val running: Boolean = false,
    val serviceTestResults: String? = null,
    val aborted: Boolean = false,
    val dlSpeed: String? = null,
    val ulSpeed: String? = null,
    val server: String? = null,
)
