/*
 * Decides which node names pass an include/exclude prefix filter built from a free-text keyword
 * string, with an empty filter letting every name through.
 */
package io.nekohasekai.sagernet.bg.scan

import kotlin.text.Regex

data class NodeFilter(
    val include: List<String> = emptyList(),
    val exclude: List<String> = emptyList(),
) {

    val isActive: Boolean get() = include.isNotEmpty() || exclude.isNotEmpty()

    fun passes(name: String): Boolean {
        if (!isActive) return true
        if (name.isEmpty()) return false
        // When include keywords exist, a name must start with one of them; any exclude prefix then
        // rejects it, so exclusions win over inclusions.
        if (include.isNotEmpty() && include.none { name.uppercase().startsWith(it) }) return false
        if (exclude.any { name.uppercase().startsWith(it) }) return false
        return true
    }

    companion object {

        private val SEPARATORS = Regex("[\\s,;]+")

        @JvmStatic
        fun parse(raw: String): NodeFilter {
            val include = mutableListOf<String>()
            val exclude = mutableListOf<String>()
            // Keywords are stored upper-cased and deduplicated per list; for example "de, !de-2"
            // gives include [DE] and exclude [DE-2], while empty tokens and a lone "!" are
            // skipped.
            for (token in raw.uppercase().split(SEPARATORS)) {
                val negative = token.startsWith('!')
                val keyword = token.trimStart('!')
                if (keyword.isEmpty()) continue
                val bucket = if (negative) exclude else include
                if (keyword !in bucket) bucket.add(keyword)
            }
            return NodeFilter(include, exclude)
        }
    }
}
