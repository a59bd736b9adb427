@file:JvmName("JsonKt")

package io.nekohasekai.sagernet.outbound.json

/**
 * Sets keys in argument order. A first element that is not a String throws ClassCastException.
 */
fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JsonObject {
    val obj = JsonObject()
    for (pair in pairs) {
        obj.set(pair.first, pair.second)
    }
    return obj
}
