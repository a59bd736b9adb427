/*
 * Checks parseIpListText on list text. Valid lines become IpListEntry values, bad lines are
 * counted in rejected and quoted in samples, and repeats are counted in duplicates. A header row
 * and a default port are also honoured.
 */
package io.nekohasekai.sagernet.scan

import org.junit.Assert.assertEquals
import org.junit.Test

class IpListParseTest {

    @Test
    fun validAndInvalidLines() {
        val text = """
            # resolvers
            1.2.3.4
            10.0.0.1:53
            [2001:db8::1]:443
            10.0.0.0/24 // network
            999.1.1.1
            not-an-address
            1.2.3.4
        """.trimIndent()
        val result = IpListParse.parseIpListText(text)
        assertEquals(
            listOf(
                IpListEntry("1.2.3.4", 0, 0),
                IpListEntry("10.0.0.1", 53, 0),
                IpListEntry("2001:db8::1", 443, 0),
                IpListEntry("10.0.0.0/24", 0, 0),
            ),
            result.entries,
        )
        assertEquals(2, result.rejected)
        assertEquals(1, result.duplicates)
        assertEquals(listOf("999.1.1.1", "not-an-address"), result.samples)
    }

    @Test
    fun headerPortColumnAndRanges() {
        val result = IpListParse.parseIpListText("address,port\n192.0.2.1,5353\n192.0.2.4-7,\n", 53)
        assertEquals(
            listOf(IpListEntry("192.0.2.1", 5353, 0), IpListEntry("192.0.2.4/30", 53, 0)),
            result.entries,
        )
        assertEquals(0, result.rejected)
    }
}
