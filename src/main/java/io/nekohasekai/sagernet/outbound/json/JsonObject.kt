package io.nekohasekai.sagernet.outbound.json

/**
 * A JSON object that keeps its keys in insertion order. Whole numbers are held as Long, other
 * numbers as Double, JSON null as [JsonNull]. Reading a missing key or a value of another type
 * gives the empty value of the asked type.
 */
class JsonObject() {

    private val map = LinkedHashMap<String, Any?>()

    val size: Int get() = map.size

    operator fun get(key: String): Any? = map[key]

    operator fun set(key: String, value: Any?) {
        map[key] = JsonValues.normalize(value)
    }

    operator fun contains(key: String): Boolean = map.containsKey(key)

    fun remove(key: String): Any? = map.remove(key)

    fun keys(): Iterable<String> = map.keys.toList()

    fun sortedKeys(): List<String> = map.keys.sorted()

    val entries: Set<Map.Entry<String, Any?>> get() = map.entries

    fun isEmpty(): Boolean = map.isEmpty()

    fun isNotEmpty(): Boolean = map.isNotEmpty()

    fun clear() = map.clear()

    fun isNull(key: String): Boolean = map[key] === JsonNull

    fun isObject(key: String): Boolean = map[key] is JsonObject

    fun isArray(key: String): Boolean = map[key] is JsonArray

    fun isString(key: String): Boolean = map[key] is String

    fun isNumber(key: String): Boolean = map[key].let { it is Long || it is Double }

    fun isBool(key: String): Boolean = map[key] is Boolean

    fun string(key: String): String = map[key] as? String ?: ""

    /** The text of a string, number or boolean value; "" for anything else. */
    fun variantString(key: String): String = JsonValues.toStringValue(map[key])

    /** The value as text: a string as it is, a number or boolean as its JSON text. */
    fun mandatoryString(key: String): String = map[key].let { if (it is String) it else JsonValues.toStringValue(it) }

    fun int(key: String): Int = JsonValues.wholeNumber(map[key])
        ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: 0

    /** [int] under a name Java can call. */
    fun int_(key: String): Int = int(key)

    fun integer(key: String): Long = JsonValues.wholeNumber(map[key]) ?: 0L

    fun double(key: String): Double = when (val v = map[key]) {
        is Long -> v.toDouble()
        is Double -> v
        else -> 0.0
    }

    fun bool(key: String): Boolean = map[key] as? Boolean ?: false

    /** The nested object, or a new empty one (not attached) when the key holds none. */
    fun obj(key: String): JsonObject = map[key] as? JsonObject ?: JsonObject()

    /** The nested array, or a new empty one (not attached) when the key holds none. */
    fun array(key: String): JsonArray = map[key] as? JsonArray ?: JsonArray()

    /** Sets every key of [other] here, replacing what was there. */
    fun merge(other: JsonObject) {
        for ((k, v) in other.map) map[k] = v
    }

    fun copy(): JsonObject {
        val result = JsonObject()
        for ((k, v) in map) result.map[k] = JsonValues.deepCopy(v)
        return result
    }

    fun toCompact(): String = JsonWriter.writeCompact(this)

    override fun toString(): String = toCompact()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonObject || other.map.size != map.size) return false
        for ((k, v) in map) {
            if (!other.map.containsKey(k) || !JsonValues.valueEquals(v, other.map[k])) return false
        }
        return true
    }

    override fun hashCode(): Int = map.keys.hashCode()
}
