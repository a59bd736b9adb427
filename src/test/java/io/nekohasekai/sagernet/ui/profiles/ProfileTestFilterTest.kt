/*
 * Checks that a query joining a service term and a region with + only looks at checks from that
 * region. With the same service checked in US (result 1) and JP (result -1), the term plus "us"
 * matches and the term plus "jp" does not. The bare term does not match, and "!netflix+!us" does.
 */
package io.nekohasekai.sagernet.ui.profiles

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTestFilterTest {

    @Test
    fun regionTermLooksOnlyAtChecksFromThatRegion() {
        val netflix = listOf("netflix")
        val key = ProfileTestFilter.Key("US", listOf(
            ProfileTestFilter.Service("netflix-us", netflix, netflix, "us", 1),
            ProfileTestFilter.Service("netflix-jp", netflix, netflix, "jp", -1),
        ))
        // The other arguments are empty or always false, so only the key's service checks can
        // decide a match.
        fun hit(query: String) = ProfileTestFilter(query).matches("", key, emptySet()) { false }

        assertTrue(hit("netflix+us"))
        assertFalse(hit("netflix+jp"))
        assertFalse(hit("netflix"))
        assertTrue(hit("!netflix+!us"))
    }
}
