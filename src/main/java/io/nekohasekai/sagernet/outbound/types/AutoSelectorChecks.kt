/*
 * Validates automatic-selector settings, with each check returning an empty string on success and
 * a vtr message otherwise. The country list is split on commas, and each entry goes through the
 * private country check.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * Automatic selector rules.
 */
object AutoSelectorChecks {
    @JvmStatic
    fun autoSelectorUrl(v: String) = Validation.url(v, listOf("http", "https"))

    // A two-letter country code, optionally negated with a leading '!'.
    private fun autoSelectorCountry(item: String): String {
        var raw = item
        // Only text after a leading '!' is trimmed, so "! de" reduces to "de". Exactly two ASCII
        // letters must then remain, so "deu" or "d1" fails.
        if (raw.startsWith('!')) raw = raw.substring(1).trim()
        return if (raw.length == 2 && raw.all { ch -> ch in 'a'..'z' || ch in 'A'..'Z' })
            "" else vtr(R.string.validation_autoselector_countries)
    }

    @JvmStatic
    fun autoSelectorTierCount(v: Int) =
        if (v > 0) "" else vtr(R.string.validation_autoselector_tier_count)

    @JvmStatic
    fun autoSelectorTierMatch(tier: Long, text: String) =
        if (tier >= 0 || text.trim().isNotEmpty()) ""
        else vtr(R.string.validation_autoselector_tier_match)

    @JvmStatic
    fun autoSelectorCountries(v: String) =
        Validation.eachItem(v, Validation.Split.Comma, ::autoSelectorCountry)
}
