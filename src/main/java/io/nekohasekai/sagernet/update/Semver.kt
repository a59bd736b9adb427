/*
 * Parses version strings into a three-number core plus pre-release identifiers and orders two
 * versions, returning negative, zero or positive like compareTo. parse returns null for anything
 * it cannot read, and the string form of compare returns null when either side fails; ReleaseNotes
 * uses both to filter changelog sections.
 */
package io.nekohasekai.sagernet.update

import java.math.BigInteger

/**
 * SemVer Parsing + Vergleich.
 *
 * Format: `v?MAJOR(.MINOR(.PATCH)?)?(-Pre)?(+Meta)?`. Hoechstens 3 Kern-Segmente,
 * fehlende werden mit 0 aufgefuellt (mehr → "nicht parsebar"). Build-Metadata wird
 * ignoriert. Vergleich nach Spec: numerische Pre-Identifiers < alphanumerische,
 * kleinere < groessere Zahl.
 */
object Semver {

    /**
     * Build metadata is not stored, so versions differing only after '+' compare equal.
     */
    class Version(
        val core: List<Long>, // immer 3 Eintraege, fehlende mit 0 aufgefuellt
        val pre: List<String>,
    )

    fun parse(raw: String): Version? {
        var s = raw.trim()
        /**
         * The two checks run in sequence, so one lowercase and then one uppercase prefix letter
         * can both be removed.
         */
        if (s.startsWith("v")) s = s.removePrefix("v")
        if (s.startsWith("V")) s = s.removePrefix("V")
        s = s.substringBefore('+') // Build-Metadata dropping
        /**
         * Only the first '-' splits core from pre-release, so "1.0-rc-1" has the single identifier
         * "rc-1".
         */
        var core = s.substringBefore('-')
        val prePart = if (s.contains('-')) s.substringAfter('-') else null
        val coreParts = core.split('.')
        if (coreParts.size !in 1..3) return null
        /**
         * Each core part must be non-empty digits that fit in a Long; "1..2", "1.a" or an
         * overflowing number make parse return null.
         */
        val coreNums = coreParts.map { it.takeIf { d -> d.isNotEmpty() && d.all(Char::isDigit) }?.toLongOrNull(10) ?: return null }
        /**
         * Example: "v1.2" becomes core [1, 2, 0] with no pre-release.
         */
        val full = coreNums + List(3 - coreNums.size) { 0L }
        val pre = if (prePart == null) emptyList() else {
            val ids = prePart.split('.')
            // A trailing '-' or a doubled dot gives an empty identifier and rejects the version.
            if (ids.any(String::isEmpty)) return null
            ids
        }
        return Version(full, pre)
    }

    fun compare(a: String, b: String): Int? {
        val pa = parse(a) ?: return null
        val pb = parse(b) ?: return null
        return compare(pa, pb)
    }

    fun compare(a: Version, b: Version): Int {
        for (i in 0..2) {
            val x = a.core[i]
            val y = b.core[i]
            if (x != y) return if (x < y) -1 else 1
        }
        // pre-release vergleich: kein pre > pre
        if (a.pre.isEmpty() && b.pre.isNotEmpty()) return 1
        if (a.pre.isNotEmpty() && b.pre.isEmpty()) return -1
        if (a.pre.isEmpty() && b.pre.isEmpty()) return 0
        for (i in 0 until minOf(a.pre.size, b.pre.size)) {
            val c = compareIdentifier(a.pre[i], b.pre[i])
            if (c != 0) return c
        }
        // When all shared identifiers match, the longer list wins, so 1.0.0-alpha < 1.0.0-alpha.1.
        return a.pre.size.compareTo(b.pre.size)
    }

    private fun compareIdentifier(a: String, b: String): Int {
        // BigInteger keeps digit-only identifiers of any length comparable, so "2" < "10" where
        // string order would say otherwise.
        val anum = if (a.all(Char::isDigit)) a.toBigIntegerOrNull() else null
        val bnum = if (b.all(Char::isDigit)) b.toBigIntegerOrNull() else null
        if (anum != null && bnum != null) return anum.compareTo(bnum)
        if (anum != null) return -1 // numerische Identifier < alphanumerische
        if (bnum != null) return 1
        // String.compareTo orders by UTF-16 code unit, so "Beta" sorts before "alpha".
        return a.compareTo(b) // ASCII-Sort
    }
}
