package io.nekohasekai.sagernet.ui.settings

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Family
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * The app's concrete uses of [Validation]'s primitives: the named
 * rules, parameterized rules, and format checks that are specific to
 * these settings rather than generic string handling.
 */
internal object SettingChecks {

    const val MIN_AUTO_UPDATE_MINUTES = 30
    const val MAX_AUTO_UPDATE_MINUTES = 525_600

    // Upper bound on a custom header value's length
    private const val MAX_HEADER_VALUE = 1000

    /** The http and https URL schemes */
    @JvmField
    val HTTP = listOf("http", "https")

    @JvmField
    val autoUpdateMinutes: (String) -> String =
        Validation.Rules.int(
            MIN_AUTO_UPDATE_MINUTES.toLong(),
            MAX_AUTO_UPDATE_MINUTES.toLong(),
            Empty.Required,
        )

    /** Per-group update interval: blank and 0 are accepted as they are,
     * any other value must be a number between
     * [MIN_AUTO_UPDATE_MINUTES] and [MAX_AUTO_UPDATE_MINUTES] */
    @JvmStatic
    fun groupUpdateInterval(raw: String): String {
        val text = raw.trim()
        // Blank and an explicit 0 skip the detailed validation
        if (text.isEmpty() || Validation.toInt(text) == 0L) return ""

        // The lower bound here is 0, not the minimum, so non-numbers and values over the maximum
        // get the generic message first; only then does a number below the minimum get the
        // group-specific message.
        Validation.int(text, 0L, MAX_AUTO_UPDATE_MINUTES.toLong()).let { detailed ->
            if (detailed.isNotEmpty()) return detailed
        }

        val parsed = Validation.toInt(text)
        if (parsed != null && parsed < MIN_AUTO_UPDATE_MINUTES) {
            return vtr(R.string.validation_group_update_interval)
        }
        return ""
    }

    /** An HTTP header value: shorter than [MAX_HEADER_VALUE] and free of
     * line breaks */
    @JvmStatic
    fun headerValue(value: String): String =
        if (value.length >= MAX_HEADER_VALUE || value.contains('\n') || value.contains('\r')) {
            vtr(R.string.validation_header_value)
        } else {
            ""
        }

    // Parameter names accepted in the hwid parameter list
    private val HWID_PARAM_KEYS = setOf("hwid", "os", "osversion", "model")

    /** Each comma-separated item must be `key=value` with a known key
     * and a non-empty value that is a valid header value; the first
     * item that is not is reported */
    @JvmStatic
    fun hwidParams(raw: String): String {
        for (item in Validation.items(raw, Validation.Split.Comma)) {
            val eq = item.indexOf('=')
            // eq > 0 rejects an empty key such as "=x"; splitting at the first '=' lets the value
            // itself contain '='.
            val value = if (eq > 0) item.substring(eq + 1).trim() else ""
            if (!(eq > 0 &&
                item.substring(0, eq).trim().lowercase() in HWID_PARAM_KEYS &&
                value.isNotEmpty() && headerValue(value).isEmpty())
            ) {
                // Long items are shortened for the message
                val shown = if (item.length > 40) "${item.take(39)}…" else item
                // The shortened form is 39 characters plus the ellipsis, 40 in all.
                return vtr(R.string.validation_hwid_param, shown)
            }
        }
        return ""
    }

    /** the standard port rules plus the collision check against the
     * other listener ports */
    @JvmStatic
    fun listenPort(holder: SettingsRegistry.Listener): (String) -> String = { value ->
        Validation.port(value).ifEmpty { portCollision(holder, value) }
    }

    /** A duration in milliseconds up to [Int.MAX_VALUE]; 0 is only
     * accepted when [allowDefault] is set */
    @JvmStatic
    fun millis(value: String, fallbackMs: Int, allowDefault: Boolean): String {
        val n = Validation.toInt(value)
        val min = if (allowDefault) 0L else 1L
        // n is a Long, so values above Int.MAX_VALUE are rejected here rather than overflowing
        // when stored as an Int.
        return if (n == null || n < min || n > Int.MAX_VALUE) {
            vtr(
                if (allowDefault) R.string.validation_millis_or_default
                else R.string.validation_millis,
                fallbackMs.toString(),
            )
        } else {
            ""
        }
    }

    /** Collision check: when this listener has a port, it must differ
     * from the other listeners' ports. */
    @JvmStatic
    fun portCollision(holder: SettingsRegistry.Listener, value: String): String {
        // A listener whose current port is null cannot collide with anything.
        if (SettingsRegistry.listenerPort(holder) == null) return ""

        // Non-numeric or non-positive input reports no collision here; format errors come from
        // Validation.port in listenPort.
        val port = Validation.toInt(value)?.takeIf { it > 0 } ?: return ""
        for (other in SettingsRegistry.Listener.entries) {
            // Skipping the holder keeps its own stored port from counting as a collision.
            if (other == holder) continue

            val otherPort = SettingsRegistry.listenerPort(other) ?: continue
            if (otherPort.toLong() == port) {
                return vtr(R.string.validation_port_used, port.toString(), vtr(label(other)))
            }
        }
        return ""
    }

    /** Whole-map variant of [portCollision]. */
    @JvmStatic
    fun portConflict(values: Map<String, String>): String {
        val conflict = SettingsRegistry.portConflict(values)
        if (conflict != null) {
            val port = conflict.port.toString()
            val holder = vtr(label(conflict.holder))
            if (conflict.reenabled) {
                return vtr(
                    R.string.validation_port_reenabled,
                    vtr(label(conflict.listener)), port, holder,
                )
            }
            return vtr(R.string.validation_port_used, port, holder)
        }
        return ""
    }

    /** A CIDR range whose prefix is not 0 */
    @JvmStatic
    fun privateRange(raw: String): String {
        Validation.cidr(raw).let { if (it.isNotEmpty()) return it }
        return if (raw.trim().substringAfterLast('/') == "0")
            vtr(R.string.validation_private_range_all) else ""
    }

    /** appends /32 or /128 to a bare IPv4 or IPv6 address */
    @JvmStatic
    fun withPrefixLength(raw: String): String {
        val value = raw.trim()
        // Anything with a '/' is returned as is, without validation.
        if (value.contains('/')) return value
        if (Validation.ip(value, Family.V4).isEmpty()) return "$value/32"
        if (Validation.ip(value, Family.V6).isEmpty()) return "$value/128"
        return value
    }

    /**
     * The when is exhaustive, so a new Listener entry needs a label here to compile.
     */
    fun label(listener: SettingsRegistry.Listener): Int = when (listener) {
        SettingsRegistry.Listener.MIXED -> R.string.cag_mixed_inbound
        SettingsRegistry.Listener.DNS_IN -> R.string.dns_in_port
        SettingsRegistry.Listener.CLASH_API -> R.string.cag_clash_api
        SettingsRegistry.Listener.BOX_API -> R.string.cag_api_dashboard
    }
}
