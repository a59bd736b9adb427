package io.nekohasekai.sagernet.ui.profiles

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ui.test.ServiceResults

/**
 * Filter over profile test results.
 *
 * Terms are separated by whitespace or commas and all of them must match.
 *
 * A plain term matches the summary text, every matching service being available, or the test country.
 *
 * A leading '!' asks for a matching service that is broken.
 *
 * 'term+region' only looks at checks from that region; 'term+!region' at checks from any other region.
 */
class ProfileTestFilter(raw: String) {

    class Service(val id: String, val names: List<String>, val words: List<String>, val region: String, val state: Int)

    class Key(val country: String, val services: List<Service>)

    class Term(val text: String, val region: String, val refused: Boolean, val regionNegated: Boolean) {

        /** Term without '!' and without region; it may also match the summary text. */
        val plain get() = !refused && region.isEmpty()
    }

    /**
     * Terms are lowercased. Names and regions are lowercased in keyOf, but the summary is used as
     * passed in.
     */
    private val terms: List<Term> = raw.lowercase().split(SEPARATORS).mapNotNull { spec ->

        val refused = spec.startsWith('!')
        val trimmed = if (refused) spec.substring(1) else spec

        // Only the first '+' splits. For "a+b+c", the region is "b+c".
        val plus = trimmed.indexOf('+')
        val service: String
        var region: String
        val regionNegated: Boolean
        if (plus < 0) {
            service = trimmed
            region = ""
            regionNegated = false
        } else {
            service = trimmed.substring(0, plus)
            region = trimmed.substring(plus + 1)
            regionNegated = region.startsWith('!')
            if (regionNegated) {
                region = region.substring(1)
            }
        }

        // Terms with no service text are dropped, such as "!", "+us" or "!+us".
        if (service.isEmpty()) null else Term(service, region, refused, regionNegated)
    }

    private fun regionMatches(service: Service, term: Term): Boolean {
        if (term.region.isEmpty()) return true
        // A service without a region never matches a scoped term, even a negated one.
        return service.region.isNotEmpty() && (service.region == term.region != term.regionNegated)
    }

    private fun termMatches(key: Key, term: Term, skip: Set<String>, isKnown: (String) -> Boolean): Boolean {

        // Only name matches in the term's region count, so with "netflix+us", a non-US Netflix
        // check is not looked at.
        var relevant = 0
        var broken = 0
        var reachable = 0
        for (service in key.services) {
            if (service.id in skip || !picks(service.names, service.words, term.text)) continue
            if (!regionMatches(service, term)) continue
            relevant++
            when {
                // State 0 counts as relevant but not reachable, so it blocks the every-available
                // hit.
                service.state > 0 -> reachable++
                service.state < 0 -> broken++
            }
        }

        val unscoped = term.region.isEmpty()
        return if (term.refused) {
            // A matching service is broken in the requested region.
            if (broken > 0) return true

            // A two-letter term that isn't the node's country and isn't otherwise known.
            if (unscoped && term.text.length == 2 && key.country.isNotEmpty() && !key.country.contains(term.text, ignoreCase = true) && !isKnown(term.text)) {
                return true
            }

            false
        } else {
            // Every matching service is available.
            if (relevant > 0 && reachable == relevant) return true

            // Otherwise the term may name the node's country.
            unscoped && key.country.contains(term.text, ignoreCase = true)
        }
    }

    fun matches(
        summary: String,
        key: Key?,
        withoutRegionGeo: Set<String>,
        isKnown: (String) -> Boolean
    ): Boolean {

        // An empty filter matches nothing.
        if (terms.isEmpty()) return false

        for (term in terms) {
            // Without a key, only plain terms can hit, and only through the summary.
            val hit = (term.plain && summary.contains(term.text)) || (key != null && termMatches(key, term, withoutRegionGeo, isKnown))
            if (!hit) return false
        }

        return true
    }

    companion object {

        private val SEPARATORS = Regex("[\\s,]+")
        private val WORD_SEPARATORS = Regex("[^\\p{L}\\p{N}]+")

        /**
         * Builds the match key from the profile's stored service check results and its test country.
         * Results that can't be parsed or carry an error give no services.
         */
        fun keyOf(entity: ProxyEntity): Key {
            val checks = ServiceResults.parse(entity.serviceChecks, cache = false)
            val services = if (checks == null || checks.error.isNotEmpty()) {
                emptyList()
            } else {
                val labels = checks.categories.associate { it.id to it.name }
                checks.checks.map { check ->

                    val names = listOf(
                        check.id,
                        check.name,
                        check.category,
                        labels[check.category].orEmpty()
                    ).filter { it.isNotEmpty() }.map { it.lowercase() }

                    // For example, "youtube_premium" gives the words "youtube" and "premium".
                    val words = names.flatMap { name -> name.split(WORD_SEPARATORS).filter { it.isNotEmpty() } }

                    // Partial counts as available, and restricted counts as broken.
                    val state = when (check.status) {
                        "available" -> 1
                        "partial" -> 1
                        "restricted" -> -1
                        "blocked" -> -1
                        else -> 0
                    }

                    Service(check.id, names, words, check.region.lowercase(), state)
                }
            }
            // With an empty country, no country clause can hit, because term text is never empty.
            return Key(entity.testCountry ?: "", services)
        }

        /** Exact match on a name, or, for terms of three or more characters, a prefix of any word. */
        fun picks(names: Collection<String>, words: Collection<String>, term: String): Boolean {
            if (term in names) return true
            // Terms shorter than three characters need an exact name. "you" matches the word
            // "youtube", but "yo" does not.
            if (term.length < 3 || words.isEmpty()) return false
            return words.any { it.startsWith(term) }
        }
    }
}
