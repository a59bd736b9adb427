/*
 * Wraps an ArrayList whose every insertion path (add, set and the Iterable constructor) goes
 * through JsonValues.normalize, and copy deep-copies values that are already normalized, so the
 * list holds only the stored forms. Iteration works on a snapshot, and contains and equals compare
 * with valueEquals, so 1 matches 1.0.
 */
package io.nekohasekai.sagernet.outbound.json

/** A JSON array; values are held as in [JsonObject]. */
class JsonArray() : Iterable<Any?> {

    private val list = ArrayList<Any?>()

    internal constructor(source: Iterable<Any?>) : this() {
        for (v in source) add(v)
    }

    companion object {
        fun of(vararg values: Any?): JsonArray = JsonArray(values.asList())
    }

    val size: Int get() = list.size

    fun add(value: Any?) {
        list.add(JsonValues.normalize(value))
    }

    operator fun get(index: Int): Any? = list[index]

    operator fun set(index: Int, value: Any?) {
        list[index] = JsonValues.normalize(value)
    }

    fun removeAt(index: Int): Any? = list.removeAt(index)

    fun clear() = list.clear()

    fun isEmpty(): Boolean = list.isEmpty()

    fun isNotEmpty(): Boolean = list.isNotEmpty()

    /** Drops the values from [size] on. */
    fun truncate(size: Int) {
        // Removes from the end, one at a time; a size at or above the current size changes
        // nothing.
        while (list.size > size) list.removeAt(list.size - 1)
    }

    /** The string values, in order; other values are skipped. */
    fun strings(): List<String> = list.filterIsInstance<String>()

    operator fun contains(value: Any?): Boolean = list.any { JsonValues.valueEquals(it, JsonValues.normalize(value)) }

    /**
     * Because it iterates over a copy of the list, the array can be changed inside a loop over it.
     */
    override fun iterator(): Iterator<Any?> = list.toList().iterator()

    fun copy(): JsonArray {
        val result = JsonArray()
        for (v in list) result.list.add(JsonValues.deepCopy(v))
        return result
    }

    fun toCompact(): String = JsonWriter.writeCompact(this)

    override fun toString(): String = toCompact()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonArray || other.list.size != list.size) return false
        return list.indices.all { JsonValues.valueEquals(list[it], other.list[it]) }
    }

    /**
     * Equal arrays always have equal sizes, so the size is a hash consistent with equals, even
     * though Long 1 and Double 1.0 compare equal but hash differently.
     */
    override fun hashCode(): Int = list.size
}
