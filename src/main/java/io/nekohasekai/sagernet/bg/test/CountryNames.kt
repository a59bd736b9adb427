package io.nekohasekai.sagernet.bg.test

object CountryNames {

    /** A two-letter region code in upper case; anything else becomes "". */
    @JvmStatic
    fun normalizeRegion(code: String?): String {
        val upper = code?.trim()?.uppercase() ?: return ""
        return if (upper.length == 2 && upper.all { it in 'A'..'Z' }) upper else ""
    }
}
