package io.nekohasekai.sagernet.outbound.json

import io.nekohasekai.sagernet.outbound.QtStrings
import java.math.BigDecimal
import java.math.BigInteger

object JsonValues {

    @JvmStatic
    fun stringArray(values: List<String>): JsonArray = JsonArray(values)

    /**
     * A string as it is, a boolean as "true"/"false", a whole number below 1e15 in magnitude as
     * digits, another number in %g form; "" for null, objects and arrays.
     */
    @JvmStatic
    fun toStringValue(value: Any?): String = when (val v = normalize(value)) {
        is String -> v
        is Boolean -> if (v) "true" else "false"
        is Long -> if (kotlin.math.abs(v) < 1_000_000_000_000_000L) v.toString() else QtStrings.numberG(v.toDouble())
        is Double -> if (v.isFinite() && v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString()
        else QtStrings.numberG(v)
        else -> ""
    }

    /** A number converted to Int (whole numbers only); 0 for anything else. */
    @JvmStatic
    fun toInt(value: Any?): Int = wholeNumber(normalize(value))
        ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: 0

    @JvmStatic
    fun toDouble(value: Any?): Double = when (val v = normalize(value)) {
        is Long -> v.toDouble()
        is Double -> v
        else -> 0.0
    }

    /** {"a": "1", "b": "2"} gives ["a", "1", "b", "2"]. */
    @JvmStatic
    fun objectToPairList(obj: JsonObject): MutableList<String> {
        val result = ArrayList<String>()
        for (k in obj.keys()) {
            result.add(k)
            result.add(toStringValue(obj[k]))
        }
        return result
    }

    /** The reverse of [objectToPairList]; a trailing odd key is dropped. */
    @JvmStatic
    fun pairListToObject(list: List<String>): JsonObject {
        val result = JsonObject()
        var i = 0
        while (i + 1 < list.size) {
            result[list[i]] = list[i + 1]
            i += 2
        }
        return result
    }

    internal fun wholeNumber(value: Any?): Long? = when (value) {
        is Long -> value
        is Double -> if (value.isFinite() && value == kotlin.math.floor(value) &&
            value >= Long.MIN_VALUE.toDouble() && value <= Long.MAX_VALUE.toDouble()) value.toLong() else null
        else -> null
    }

    /** Maps Kotlin/Java values to the stored forms. */
    internal fun normalize(value: Any?): Any? = when (value) {
        null -> JsonNull
        is String, is Long, is Double, is Boolean, is JsonObject, is JsonArray, JsonNull -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is BigInteger -> if (value.bitLength() < 64) value.toLong() else value.toDouble()
        is BigDecimal -> value.toDouble()
        is Number -> value.toDouble()
        is Char -> value.toString()
        is CharSequence -> value.toString()
        is Map<*, *> -> JsonObject().also { o -> for ((k, v) in value) o[k.toString()] = v }
        is Iterable<*> -> JsonArray().also { a -> for (v in value) a.add(v) }
        is Array<*> -> JsonArray().also { a -> for (v in value) a.add(v) }
        else -> value.toString()
    }

    internal fun deepCopy(value: Any?): Any? = when (value) {
        is JsonObject -> value.copy()
        is JsonArray -> value.copy()
        else -> value
    }

    /** Structural equality; numbers compare by value, so 1 equals 1.0. */
    internal fun valueEquals(a: Any?, b: Any?): Boolean = when {
        (a is Long || a is Double) && (b is Long || b is Double) ->
            if (a is Long && b is Long) a == b else (a as Number).toDouble() == (b as Number).toDouble()
        else -> a == b
    }
}
