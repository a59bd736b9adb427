@file:JvmName("ParseDiagKt")

package io.nekohasekai.sagernet.validation

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonNull
import io.nekohasekai.sagernet.outbound.link.LinkQuery

/**
 * Keys are lowercase because lookups use the trimmed, lowercased input.
 */
private val LEGACY_COMBO_TEXT = mapOf(
    "нативный" to "native",
    "bbr v2" to "bbr2",
    "вариант bbr" to "bbr_variant",
    "bbr变体" to "bbr_variant",
    "标准bbr" to "bbr_standard",
)

/**
 * Returns true when [message] is empty; otherwise reports the value as
 * ignored and returns false.
 */
fun acceptOptional(field: String, message: String, value: String = ""): Boolean {
    if (message.isEmpty()) return true
    ParseDiag.warn(field, vtr(R.string.validation_value_ignored, message), value)
    return false
}

/**
 * Extracts strings from a JSON string or array, warning about other shapes
 * and non-string items.
 */
fun jsonStringList(value: Any?, field: String): List<String> {
    // A bare string becomes a one-item list. Null and JsonNull give an empty list without a
    // warning.
    if (value is String) return mutableListOf(value)
    if (value == null || value === JsonNull) return ArrayList()
    if (value !is JsonArray) {
        ParseDiag.warn(field, vtr(R.string.validation_json_list_type))
        return ArrayList()
    }

    var rejected = false
    val result = value.mapNotNull { item ->
        if (item is String) item else {
            rejected = true
            null
        }
    }
    // One warning is given however many items were dropped.
    if (rejected) ParseDiag.warn(field, vtr(R.string.validation_json_list_items))
    return result
}

/**
 * Maps legacy display text to one of the [semantic] IDs, or returns the
 * trimmed input when none matches.
 */
fun legacyComboValue(raw: String, semantic: List<String>): String {
    val word = raw.trim().lowercase()
    // Candidates are tried in order: the legacy map, spaces to underscores, then spaces removed.
    // "Bbr Variant" misses the map and matches bbr_variant.
    val candidates = listOf(
        LEGACY_COMBO_TEXT[word] ?: word,
        word.replace(' ', '_'),
        word.replace(" ", ""),
    )
    // With no match, the original case is kept, only trimmed.
    return candidates.firstOrNull { it in semantic } ?: raw.trim()
}

/**
 * Reads an integer query parameter, reporting invalid values and falling back
 * to [defaultValue].
 */
fun LinkQuery.readQueryInt(
    key: String,
    defaultValue: Int,
    minimum: Int = 0,
    maximum: Int = Int.MAX_VALUE,
): Int {
    if (!has(key)) return defaultValue
    val raw = lookup(key) ?: return defaultValue
    // An out-of-range value, such as "20" with maximum 10, is warned about as ignored and gives
    // defaultValue.
    if (!acceptOptional(key, Validation.int(raw, minimum, maximum), raw)) {
        return defaultValue
    }
    return Validation.toInt(raw)?.toInt() ?: defaultValue
}
