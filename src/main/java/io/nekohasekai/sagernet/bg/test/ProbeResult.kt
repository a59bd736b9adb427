package io.nekohasekai.sagernet.bg.test

/**
 * One profile's outcome in a test sweep: its [latency] (URL test), exit [ip] and [country] (IP
 * test) or [serviceTestResults] (service check), or an [error]. [record] = false marks a result
 * that is shown but not stored on the profile.
 */
class ProbeResult(
    val id: Long,
    val latency: Int = 0,
    val ip: String? = null,
    val country: String? = null,
    val error: String = "",
    val record: Boolean = true,
    val running: Boolean = false,
    val serviceTestResults: String? = null,
    val aborted: Boolean = false,
)
