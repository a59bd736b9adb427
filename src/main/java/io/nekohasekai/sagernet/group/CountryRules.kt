package io.nekohasekai.sagernet.group

import java.util.Locale

/**
 * A subscription's country filter: ISO 3166 two-letter codes separated by commas or spaces.
 * A plain code keeps only profiles from the listed countries; a code written with a leading
 * `!` drops profiles from that country. Blank text filters nothing.
 */
class CountryRules private constructor(
    private val include: Set<String>,
    private val exclude: Set<String>,
) {

    /** Whether the rules filter anything. */
    val active: Boolean get() = include.isNotEmpty() || exclude.isNotEmpty()

    /** [code] is the profile's country ("" when not known yet). */
    fun accepts(code: String): Boolean {
        val upper = code.uppercase(Locale.ROOT)
        if (upper in exclude) return false
        return include.isEmpty() || upper in include
    }

    companion object {
        private val known = Locale.getISOCountries().toSet()

        /** Codes that are not ISO countries are added to [unknown] and skipped. */
        fun parse(text: String, unknown: MutableList<String>): CountryRules {
            val include = HashSet<String>()
            val exclude = HashSet<String>()
            for (token in text.split(',', ' ', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }) {
                val negated = token.startsWith("!")
                val code = token.removePrefix("!").trim().uppercase(Locale.ROOT)
                if (code !in known) {
                    unknown.add(token)
                    continue
                }
                if (negated) exclude.add(code) else include.add(code)
            }
            return CountryRules(include, exclude)
        }
    }
}
