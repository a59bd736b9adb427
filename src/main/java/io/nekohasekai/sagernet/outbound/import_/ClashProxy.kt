package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonNull
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.vtr

import java.io.IOException
import java.util.Locale
import java.util.TreeMap

import kotlin.text.Charsets

/**
 * A typed-accessor wrapper over one Clash proxy JsonObject. Parsers read fields through these
 * helpers so the coercion rules live in one place: a YAML unquoted scalar is a Long or
 * Double, never a String, so `string(...)` stays total instead of crashing the parse.
 *
 * A BOOL accessor never accepts a "truthy string" — "no", "yes", "on" read as `false` — and
 * an INT accessor never guesses a radix. Both reject to the neutral value and record a
 * parse diagnostic.
 */
class ClashProxy(@JvmField val node: JsonObject) {

    /**
     * A missing type reads as "", and lowercasing makes type checks case-insensitive.
     */
    val type: String get() = string("type").lowercase()

    fun has(key: String): Boolean = key in node

    /**
     * Unlike has(), an explicit null does not count as present.
     */
    fun present(key: String): Boolean = key in node && !node.isNull(key)

    /** A value present but not a real YAML bool is rejected (reported), never string-coerced. */
    fun bool(key: String): Boolean {
        val raw = node[key] ?: return false
        if (raw === JsonNull) return false
        val parsed = readBool(raw)
        if (parsed != null) return parsed
        // The warning is recorded only while diagnostics are collecting; the result is false
        // either way.
        if (ParseDiag.active()) {
            ParseDiag.warn(
                key,
                vtr(R.string.validation_clash_expected_bool),
                nodeText(raw)
            )
        }
        return false // reject to the default, never coerce
    }

    /** A value present but not a decimal integer within Int range is rejected (reported) to 0. */
    fun int(key: String): Int {
        val raw = node[key] ?: return 0
        if (raw === JsonNull) return 0
        val parsed = readInt(raw)
        if (parsed != null) return parsed
        if (ParseDiag.active()) {
            ParseDiag.warn(key, vtr(R.string.validation_clash_expected_int), nodeText(raw))
        }
        return 0
    }

    fun obj(key: String): ClashProxy {
        // A missing or non-object value gives an empty wrapper, so chained reads return defaults.
        val nested = if (node.isObject(key)) node.obj(key) else JsonObject()
        return ClashProxy(nested)
    }

    /** Scalar coercions to text. A non-scalar has no textual form; lists go through strings(). */
    fun string(key: String): String = when (val raw = node[key]) {
        is String -> raw
        is Long -> raw.toString()
        is Double -> raw.formatClashDouble()
        is Boolean -> if (raw) "true" else "false"
        else -> ""
    }

    /** Reserved presents as scalar, array, or Base64 and is normalized to CSV into
     *  one field. Byte elements are rendered as a 0–255 integer, never a signed string. */
    @Throws(IOException::class)
    fun reserved(key: String): String {
        val raw = node[key] ?: return ""
        if (raw == JsonNull) return ""
        (raw as? String)?.let { scalar ->
            // Only a string of whole Base64 quads that strictly decodes is expanded to byte CSV;
            // anything else is kept as the scalar.
            if (scalar.toByteArray(Charsets.UTF_8).size % 4 == 0) {
                Base64Strict.decode(scalar)?.let { bytes ->
                    return buildString { bytes.forEachIndexed { i, b -> if (i > 0) append(",") ; append(b.byteText()) } }
                }
            }
            return scalar
        }
        val arr = raw as? JsonArray ?: return nodeText(raw)
        val ints = arr.map { readInt(it) }
        // One non-integer element renders the whole array through nodeText, so a nested container
        // shows as "[…]".
        return if (ints.any { it == null }) {
            arr.joinToString(",") { nodeText(it) }
        } else {
            // When every element is an integer, the output is normalized, e.g. ["1", 2] becomes
            // "1,2".
            ints.joinToString(",")
        }
    }

    fun strings(key: String): List<String> {
        return when {
            // A lone string becomes a one-element list.
            node.isString(key) -> listOf(node.string(key))
            node.isArray(key) -> node.array(key).scalarStrings()
            else -> emptyList()
        }
    }

    fun stringMap(key: String): Map<String, String> {
        // A TreeMap keeps keys sorted regardless of their source order.
        val result = TreeMap<String, String>()
        if (node.isObject(key)) {
            val m = node.obj(key)
            for (k in m.keys()) result[k] = ClashProxy(m).string(k)
        }
        return result
    }

    fun stringListMap(key: String): Map<String, List<String>> {
        val result = TreeMap<String, List<String>>()
        if (node.isObject(key)) {
            val m = node.obj(key)
            for (k in m.keys()) {
                result[k] = ClashProxy(m).strings(k)
            }
        }
        return result
    }

    companion object {

        /** Only true/false/1/0 (trimmed, case-insensitive) and the integers 0 and 1 are booleans. */
        private fun readBool(raw: Any): Boolean? = when (raw) {
            is Boolean -> raw
            is Long -> when (raw) {
                // Only 0 and 1 count as booleans; 2 is rejected.
                0L -> false
                1L -> true
                else -> null
            }
            is String -> when (raw.trim().lowercase()) {
                "true", "1" -> true
                "false", "0" -> false
                else -> null
            }
            else -> null
        }

        /** A fully-numeric decimal string converts; otherwise the value has no integer target. */
        private fun readInt(raw: Any?): Int? = when (raw) {
            is Long -> raw.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
            is String -> raw.trim().takeIf { it.matches(Regex("[+-]?[0-9]+")) }?.toIntOrNull()
            else -> null
        }

        /** Rejection-report operand rendering: scalars as text, containers as bracketed ellipses. */
        private fun nodeText(raw: Any?): String = when (raw) {
            null -> ""
            is String -> raw
            is Long -> raw.toString()
            is Double -> raw.formatClashDouble()
            is Boolean -> if (raw) "true" else "false"
            is JsonArray -> "[…]"
            is JsonObject -> "{…}"
            else -> ""
        }

        private fun Double.formatClashDouble(): String {
            // Fifteen significant digits, then trailing zeros are trimmed, so 1.5 renders "1.5"
            // rather than "1.50000000000000", and 1e20 renders "1e+20".
            return String.format(Locale.ROOT, "%.15g", this).trimG()
        }

        private fun String.trimG(): String {
            val expIdx = indexOfFirst { it == 'e' || it == 'E' }
            val mantissa = if (expIdx < 0) this else substring(0, expIdx)
            // Zeros are trimmed only after a decimal point, so an integer mantissa such as "100"
            // keeps them.
            val trimmed = if (mantissa.contains('.')) mantissa.trimEnd('0').trimEnd('.') else mantissa
            if (expIdx < 0) return trimmed
            val exp = substring(expIdx + 1).toInt()
            // The exponent always carries a sign and at least two digits, so an exponent of -5
            // becomes "e-05".
            return trimmed + "e" + (if (exp < 0) "-" else "+") + kotlin.math.abs(exp).toString().padStart(2, '0')
        }

        /**
         * Masking turns a signed byte into its unsigned value, so -1 renders as 255.
         */
        private fun Byte.byteText(): String = (toInt() and 0xFF).toString()

        private fun JsonArray.scalarStrings(): List<String> = this.mapNotNull { e ->
            when (e) {
                is String -> e
                is Long -> e.toString()
                is Double -> e.formatClashDouble()
                is Boolean -> if (e) "true" else "false"
                else -> null // non-scalar elements never enter a []string target
            }
        }
    }

}
