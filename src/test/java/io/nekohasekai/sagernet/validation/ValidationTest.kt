package io.nekohasekai.sagernet.validation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidationTest {

    private fun ok(message: String) = assertEquals("", message)
    private fun bad(message: String) = assertNotEquals("", message)

    @Test
    fun numbersAndPorts() {
        ok(Validation.int("30", 30L, 1440L))
        bad(Validation.int("29", 30L, 1440L))
        bad(Validation.int("3x", 0L, 10L))
        ok(Validation.int("", 0L, 10L))
        bad(Validation.Rules.int(0L, 10L, Empty.Required)(""))
        ok(Validation.port("65535"))
        bad(Validation.port("0"))
        bad(Validation.port("70000"))
        ok(Validation.intOrRange("10-20", 0L, 100L))
        bad(Validation.intOrRange("20-10", 0L, 100L))
    }

    @Test
    fun addresses() {
        ok(Validation.ip("10.0.0.1", Family.V4))
        bad(Validation.ip("10.0.0.256", Family.V4))
        ok(Validation.ip("fd00::1", Family.V6))
        bad(Validation.ip("fd00::1", Family.V4))
        ok(Validation.cidr("10.0.0.0/8"))
        ok(Validation.cidr("fd00::/8"))
        bad(Validation.cidr("10.0.0.0/33"))
        bad(Validation.cidr("fd00::/8", allowIpv6 = false))
        ok(Validation.hostPort("example.com:443", true))
        bad(Validation.hostPort("example.com", true))
        ok(Validation.hostPort("[::1]:53", false))
        bad(Validation.eachItem("a.com, b..com", Validation.Split.Comma) { Validation.host(it) })
    }

    @Test
    fun durations() {
        assertEquals(90_000_000_000L, Validation.parseDurationNs("1m30s"))
        assertEquals(null, Validation.parseDurationNs("5 minutes"))
        ok(Validation.Rules.duration()("300ms"))
        bad(Validation.Rules.duration()("-1s"))
        bad(Validation.duration("0s", Validation.DurationRule(min = 1_000_000L)))
        ok(Validation.duration("0", Validation.DurationRule(min = 1L, allowZeroDisable = true)))
    }
}
