package io.nekohasekai.sagernet.outbound

import java.util.Locale

/** Number parsing and formatting with the rules of Qt's QString, which the stored texts follow. */
object QtStrings {

    /** Decimal int, surrounding whitespace allowed; 0 when the text is not one. */
    @JvmStatic
    fun toInt(value: String): Int = toIntOrNull(value) ?: 0

    @JvmStatic
    fun toIntOrNull(value: String): Int? = value.trim().toIntOrNull()

    @JvmStatic
    fun toLong(value: String): Long = value.trim().toLongOrNull() ?: 0L

    /** printf %g with [precision] significant digits, trailing zeros dropped, two-digit exponent. */
    @JvmStatic
    @JvmOverloads
    fun numberG(value: Double, precision: Int = 6): String {
        if (value.isNaN()) return "nan"
        if (value.isInfinite()) return if (value > 0) "inf" else "-inf"
        val formatted = String.format(Locale.ROOT, "%.${maxOf(precision, 1)}g", value)
        val exponentAt = formatted.indexOfFirst { it == 'e' || it == 'E' }
        var mantissa = if (exponentAt < 0) formatted else formatted.substring(0, exponentAt)
        if ('.' in mantissa) mantissa = mantissa.trimEnd('0').trimEnd('.')
        if (exponentAt < 0) return mantissa
        val exponent = formatted.substring(exponentAt + 1).toInt()
        return mantissa + "e" + (if (exponent < 0) "-" else "+") +
            kotlin.math.abs(exponent).toString().padStart(2, '0')
    }

    /** Every part, empty ones included. */
    @JvmStatic
    fun split(value: String, separator: String): List<String> = value.split(separator)

    @JvmStatic
    fun splitSkipEmpty(value: String, separator: String): List<String> =
        value.split(separator).filter { it.isNotEmpty() }
}
