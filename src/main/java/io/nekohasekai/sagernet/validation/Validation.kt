package io.nekohasekai.sagernet.validation

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import org.json.JSONObject
import java.net.URI
import java.util.Base64
import java.util.regex.Pattern

/** How bad an [Issue] is. */
enum class Severity { Warning, Error }

/** Whether a check accepts an empty (blank) value. */
enum class Empty { Allowed, Required }

/** The address family an IP check accepts. */
enum class Family { Any, V4, V6 }

/** The localized validation text [resId], formatted with [args]. */
fun vtr(@StringRes resId: Int, vararg args: Any?): String = app.getString(resId, *args)

@JvmName("vtrOf")
fun @receiver:StringRes Int.vtr(vararg args: Any?): String = app.getString(this, *args)

/** The localized plural [resId] for [count]; [count] is also the only format argument. */
fun vplural(@PluralsRes resId: Int, count: Int): String =
    app.resources.getQuantityString(resId, count, count)

fun @receiver:PluralsRes Int.vplural(count: Int, vararg args: Any?): String =
    app.resources.getQuantityString(this, count, *args)

/** Adds an issue for [field] unless [message] is empty (the value passed). */
fun addIssue(
    issues: MutableList<Issue>,
    severity: Severity,
    field: String,
    message: String,
    value: String = "",
) {
    if (message.isNotEmpty()) issues.add(Issue(severity, field, message, value))
}

@JvmName("addIssueTo")
fun MutableList<Issue>.addIssue(severity: Severity, field: String, message: String, value: String = "") =
    addIssue(this, severity, field, message, value)

/**
 * Input checks. Each returns the message to show, or "" when the value is accepted. A blank value
 * passes where [Empty.Allowed] applies and gets the "required" message otherwise.
 */
object Validation {

    enum class Split(val separator: Regex) {
        Comma(Regex(",")),
        Newline(Regex("\r?\n")),
    }

    enum class RangeSep(val char: Char) { Dash('-'), Colon(':') }

    /**
     * How a port range is written: [separator] between the ends; [allowZero] accepts port 0;
     * [requireBoth] needs both ends; [allowReversed] accepts a start above the end.
     */
    data class PortRangeStyle(
        val separator: RangeSep,
        val allowZero: Boolean = false,
        val requireBoth: Boolean = true,
        val allowReversed: Boolean = false,
    )

    /**
     * What a duration may be: at least [min] ns, at most [maximumNs] ns; with [allowZeroDisable],
     * zero (meaning "off") also passes.
     */
    data class DurationRule(
        val min: Long = 0L,
        val maximumNs: Long = Long.MAX_VALUE,
        val allowZeroDisable: Boolean = false,
    )

    /** The checks as rules `(String) -> String`, for forms and lists. */
    object Rules {
        @JvmStatic
        @JvmOverloads
        fun int(min: Long, max: Long, empty: Empty = Empty.Allowed): (String) -> String =
            { Validation.int(it, min, max, empty) }

        @JvmStatic
        @JvmOverloads
        fun duration(rule: DurationRule = DurationRule()): (String) -> String =
            { Validation.duration(it, rule) }

        @JvmStatic
        fun oneOf(options: List<String>): (String) -> String = { Validation.oneOf(it, options) }

        @JvmStatic
        fun hostPort(requirePort: Boolean): (String) -> String = { Validation.hostPort(it, requirePort) }
    }

    private fun empty(value: String, empty: Empty): String? = when {
        value.isNotBlank() -> null
        empty == Empty.Allowed -> ""
        else -> vtr(R.string.validation_required)
    }

    @JvmStatic
    fun hasError(issues: List<Issue>): Boolean = issues.any { it.severity == Severity.Error }

    @JvmStatic
    fun required(value: String): String = empty(value, Empty.Required) ?: ""

    /** The non-empty trimmed items of [value]. */
    @JvmStatic
    fun items(value: String, split: Split): List<String> =
        value.split(split.separator).map { it.trim() }.filter { it.isNotEmpty() }

    /** Checks every item; the first failing one is reported with its text. */
    @JvmStatic
    fun eachItem(value: String, split: Split, rule: (String) -> String): String {
        for (item in items(value, split)) {
            val message = rule(item)
            if (message.isNotEmpty()) return vtr(R.string.validation_item, item, message)
        }
        return ""
    }

    /** A whole decimal number, or null. */
    @JvmStatic
    fun toInt(value: String): Long? {
        val text = value.trim()
        if (text.isEmpty() || text.length > 20) return null
        return text.toLongOrNull()
    }

    @JvmStatic
    @JvmOverloads
    fun int(value: String, min: Long, max: Long, empty: Empty = Empty.Allowed): String {
        empty(value, empty)?.let { return it }
        val number = toInt(value) ?: return vtr(R.string.validation_must_be_number)
        return if (number < min || number > max) {
            vtr(R.string.validation_int_range, min.toString(), max.toString())
        } else ""
    }

    @JvmStatic
    @JvmOverloads
    fun int(value: String, min: Int, max: Int, empty: Empty = Empty.Allowed): String =
        int(value, min.toLong(), max.toLong(), empty)

    /** A number, or a range `a-b` of numbers, within [min]..[max]; [signed] allows a leading minus. */
    @JvmStatic
    @JvmOverloads
    fun intOrRange(
        value: String,
        min: Long,
        max: Long,
        empty: Empty = Empty.Allowed,
        signed: Boolean = false,
    ): String {
        empty(value, empty)?.let { return it }
        val text = value.trim()
        val dash = text.indexOf('-', if (signed && text.startsWith("-")) 1 else 0)
        if (dash < 0) return int(text, min, max, Empty.Required)
        val start = text.substring(0, dash)
        val end = text.substring(dash + 1)
        int(start, min, max, Empty.Required).let { if (it.isNotEmpty()) return it }
        int(end, min, max, Empty.Required).let { if (it.isNotEmpty()) return it }
        return if (toInt(start)!! > toInt(end)!!) vtr(R.string.validation_range_order) else ""
    }

    @JvmStatic
    @JvmOverloads
    fun port(value: String, empty: Empty = Empty.Required): String {
        empty(value, empty)?.let { return it }
        val number = toInt(value)
        return if (number == null || number < 1 || number > 65535) vtr(R.string.validation_port) else ""
    }

    private fun rangeEnds(value: String, style: PortRangeStyle): Pair<String, String>? {
        val text = value.trim()
        val at = text.indexOf(style.separator.char)
        if (at < 0) return null
        return text.substring(0, at).trim() to text.substring(at + 1).trim()
    }

    /** A port range written in [style], each end a valid port. */
    @JvmStatic
    fun portRange(value: String, style: PortRangeStyle): String {
        val (start, end) = rangeEnds(value, style) ?: return vtr(R.string.validation_port_range)
        val min = if (style.allowZero) 0L else 1L
        for (part in listOf(start, end)) {
            if (part.isEmpty()) {
                if (style.requireBoth) return vtr(R.string.validation_port_range)
                continue
            }
            val number = toInt(part)
            if (number == null || number < min || number > 65535) return vtr(R.string.validation_port_range)
        }
        return ""
    }

    /** A port range whose start is not above its end (unless the style allows it). */
    @JvmStatic
    fun portRangeOrder(value: String, style: PortRangeStyle): String {
        if (style.allowReversed) return ""
        val (start, end) = rangeEnds(value, style) ?: return ""
        val a = toInt(start) ?: return ""
        val b = toInt(end) ?: return ""
        return if (a > b) vtr(R.string.validation_range_order) else ""
    }

    private val ipv4 = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")

    private fun isIpv4(text: String) = ipv4.matches(text)

    private fun isIpv6(text: String): Boolean {
        val address = text.substringBefore('%')
        if (!address.contains(':') || address.contains(":::")) return false
        val halves = address.split("::")
        if (halves.size > 2) return false
        var groups = 0
        for ((index, half) in halves.withIndex()) {
            if (half.isEmpty()) continue
            val parts = half.split(':')
            for ((i, part) in parts.withIndex()) {
                val last = index == halves.lastIndex && i == parts.lastIndex
                if (last && part.contains('.')) {
                    if (!isIpv4(part)) return false
                    groups += 2
                } else {
                    if (part.isEmpty() || part.length > 4 || !part.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return false
                    groups++
                }
            }
        }
        return if (halves.size == 2) groups < 8 else groups == 8
    }

    @JvmStatic
    @JvmOverloads
    fun ip(value: String, family: Family = Family.Any, empty: Empty = Empty.Required): String {
        empty(value, empty)?.let { return it }
        val text = value.trim()
        val ok = when (family) {
            Family.V4 -> isIpv4(text)
            Family.V6 -> isIpv6(text)
            Family.Any -> isIpv4(text) || isIpv6(text)
        }
        return if (ok) "" else vtr(
            when (family) {
                Family.V4 -> R.string.validation_ipv4
                Family.V6 -> R.string.validation_ipv6
                Family.Any -> R.string.validation_ip
            }
        )
    }

    /** An address with a prefix length (`10.0.0.0/8`, `fd00::/8`). */
    @JvmStatic
    @JvmOverloads
    fun cidr(value: String, allowIpv6: Boolean = true): String {
        val text = value.trim()
        val slash = text.indexOf('/')
        if (slash < 0) return vtr(R.string.validation_cidr)
        val address = text.substring(0, slash)
        val prefix = text.substring(slash + 1).toIntOrNull() ?: return vtr(R.string.validation_cidr)
        val max = when {
            isIpv4(address) -> 32
            allowIpv6 && isIpv6(address) -> 128
            else -> return vtr(R.string.validation_cidr)
        }
        return if (prefix in 0..max) "" else vtr(R.string.validation_cidr)
    }

    private val hostLabel = Regex("^[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?$")

    private fun isDomain(text: String): Boolean {
        val name = text.removeSuffix(".")
        if (name.isEmpty() || name.length > 253) return false
        return name.split('.').all { hostLabel.matches(it) }
    }

    /** A domain name or an IP address (IPv6 may be bracketed). */
    @JvmStatic
    @JvmOverloads
    fun host(value: String, empty: Empty = Empty.Required): String {
        empty(value, empty)?.let { return it }
        val text = value.trim()
        val bare = if (text.startsWith("[") && text.endsWith("]")) text.substring(1, text.length - 1) else text
        return if (isIpv4(bare) || isIpv6(bare) || (bare == text && isDomain(text))) "" else vtr(R.string.validation_host)
    }

    /** A host with a port; the port may be left out unless [requirePort]. */
    @JvmStatic
    fun hostPort(value: String, requirePort: Boolean): String {
        val text = value.trim()
        if (text.isEmpty()) return vtr(R.string.validation_required)
        val (host, port) = when {
            text.startsWith("[") -> {
                val close = text.indexOf(']')
                if (close < 0) return vtr(R.string.validation_host)
                val rest = text.substring(close + 1)
                if (rest.isNotEmpty() && !rest.startsWith(":")) return vtr(R.string.validation_host)
                text.substring(0, close + 1) to rest.removePrefix(":").takeIf { rest.isNotEmpty() }
            }
            text.count { it == ':' } == 1 -> text.substringBefore(':') to text.substringAfter(':')
            else -> text to null
        }
        host(host).let { if (it.isNotEmpty()) return it }
        if (port == null) return if (requirePort) vtr(R.string.validation_port_required) else ""
        return port(port)
    }

    @JvmStatic
    fun oneOf(value: String, options: List<String>): String = oneOf(value, options, Empty.Allowed)

    @JvmStatic
    fun oneOf(value: String, options: List<String>, empty: Empty): String {
        if (value.isEmpty()) {
            if ("" in options) return ""
            empty(value, empty)?.let { return it }
        }
        return if (value in options) "" else {
            vtr(R.string.validation_one_of, options.filter { it.isNotEmpty() }.joinToString(", "))
        }
    }

    /** As [oneOf]; without [caseSensitive] the value matches an option in any case. */
    @JvmStatic
    fun oneOf(value: String, options: List<String>, empty: Empty, caseSensitive: Boolean): String =
        if (caseSensitive) oneOf(value, options, empty)
        else oneOf(options.firstOrNull { it.equals(value, ignoreCase = true) } ?: value, options, empty)

    /** A URL with one of the [schemes] and a host. */
    @JvmStatic
    @JvmOverloads
    fun url(value: String, schemes: List<String>, empty: Empty = Empty.Allowed): String {
        empty(value, empty)?.let { return it }
        val uri = try {
            URI(value.trim())
        } catch (_: Exception) {
            return vtr(R.string.validation_url)
        }
        if (uri.scheme?.lowercase() !in schemes) {
            return vtr(R.string.validation_url_scheme, schemes.joinToString(", "))
        }
        return if (uri.host.isNullOrEmpty()) vtr(R.string.validation_url) else ""
    }

    /**
     * Hexadecimal text with [minBytes]..[maxBytes] digits (0 means no limit); [even] needs an even
     * number of digits; [allowSeparators] accepts `:` between byte pairs.
     */
    @JvmStatic
    @JvmOverloads
    fun hex(
        value: String,
        minBytes: Int,
        maxBytes: Int,
        even: Boolean = false,
        empty: Empty = Empty.Allowed,
        allowSeparators: Boolean = false,
    ): String {
        empty(value, empty)?.let { return it }
        val text = value.trim().let { if (allowSeparators) it.replace(":", "") else it }
        if (!text.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return vtr(R.string.validation_hex)
        if (even && text.length % 2 != 0) return vtr(R.string.validation_hex_length)
        if ((minBytes > 0 && text.length < minBytes) || (maxBytes > 0 && text.length > maxBytes)) {
            return vtr(R.string.validation_hex_length)
        }
        return ""
    }

    private fun decodeBase64(value: String, urlSafe: Boolean): ByteArray? {
        val text = value.trim()
        val decoders = if (urlSafe) listOf(Base64.getUrlDecoder(), Base64.getDecoder())
        else listOf(Base64.getDecoder())
        for (decoder in decoders) {
            try {
                return decoder.decode(text)
            } catch (_: IllegalArgumentException) {
            }
        }
        return null
    }

    @JvmStatic
    @JvmOverloads
    fun base64(value: String, empty: Empty = Empty.Required): String {
        empty(value, empty)?.let { return it }
        return if (decodeBase64(value, true) == null) vtr(R.string.validation_base64) else ""
    }

    /**
     * A base64 key that decodes to [length] bytes. [urlSafe] also accepts the URL alphabet;
     * [padded] needs the `=` padding.
     */
    @JvmStatic
    @JvmOverloads
    fun base64Key(value: String, length: Int, urlSafe: Boolean = false, padded: Boolean = true): String {
        val text = value.trim()
        if (text.isEmpty()) return vtr(R.string.validation_required)
        if (padded && text.length % 4 != 0) return vtr(R.string.validation_base64)
        val bytes = decodeBase64(text, urlSafe) ?: return vtr(R.string.validation_base64)
        return if (bytes.size == length) "" else vtr(R.string.validation_base64_length, length.toString())
    }

    /** As [base64Key]; a blank value passes where [empty] allows it. */
    @JvmStatic
    fun base64Key(value: String, length: Int, urlSafe: Boolean, padded: Boolean, empty: Empty): String =
        empty(value, empty) ?: base64Key(value, length, urlSafe, padded)

    @JvmStatic
    @JvmOverloads
    fun jsonObject(value: String, empty: Empty = Empty.Allowed): String {
        empty(value, empty)?.let { return it }
        return try {
            JSONObject(value)
            ""
        } catch (_: Exception) {
            vtr(R.string.validation_json_object)
        }
    }

    private val tokenChars = "!#$%&'*+-.^_`|~"

    /** An HTTP token (a header name). */
    @JvmStatic
    @JvmOverloads
    fun httpToken(value: String, empty: Empty = Empty.Allowed): String {
        empty(value, empty)?.let { return it }
        return if (value.all { it.code in 0x21..0x7e && (it.isLetterOrDigit() || it in tokenChars) }) ""
        else vtr(R.string.validation_http_token)
    }

    /** A regular expression in Go syntax: no look-around and no back-references. */
    @JvmStatic
    fun goRegex(pattern: String): String {
        if (Regex("\\(\\?<?[=!]").containsMatchIn(pattern) || Regex("\\\\[1-9]").containsMatchIn(pattern)) {
            return vtr(R.string.validation_regex)
        }
        return try {
            Pattern.compile(pattern)
            ""
        } catch (_: Exception) {
            vtr(R.string.validation_regex)
        }
    }

    private val durationPart = Regex("(\\d+(?:\\.\\d*)?|\\.\\d+)(ns|us|µs|μs|ms|s|m|h)")

    private fun unitNs(unit: String): Long = when (unit) {
        "ns" -> 1L
        "us", "µs", "μs" -> 1_000L
        "ms" -> 1_000_000L
        "s" -> 1_000_000_000L
        "m" -> 60_000_000_000L
        else -> 3_600_000_000_000L
    }

    /** A Go duration (`300ms`, `1h30m`, `-5s`, `0`) in nanoseconds, or null. */
    @JvmStatic
    fun parseDurationNs(value: String): Long? {
        var text = value.trim()
        if (text.isEmpty()) return null
        var sign = 1L
        if (text[0] == '-' || text[0] == '+') {
            if (text[0] == '-') sign = -1L
            text = text.substring(1)
        }
        if (text == "0") return 0L
        var total = 0.0
        var at = 0
        while (at < text.length) {
            val match = durationPart.matchAt(text, at) ?: return null
            total += match.groupValues[1].toDouble() * unitNs(match.groupValues[2])
            at = match.range.last + 1
        }
        if (at == 0 || total > Long.MAX_VALUE) return null
        return sign * total.toLong()
    }

    @JvmStatic
    @JvmOverloads
    fun duration(value: String, rule: DurationRule = DurationRule()): String {
        if (value.isBlank()) return ""
        val ns = parseDurationNs(value) ?: return vtr(R.string.validation_duration)
        if (ns == 0L && rule.allowZeroDisable) return ""
        if (ns < rule.min || ns < 0) return vtr(R.string.validation_duration_min)
        if (ns > rule.maximumNs) return vtr(R.string.validation_duration_max)
        return ""
    }
}
