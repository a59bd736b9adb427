/*
 * Updates a remote route profile twice from the same served share link. It checks that the served
 * rules replace earlier served ones while the profile's own rule stays first. A 404 then returns
 * its status text and leaves the stored rules as they were.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RouteShare
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteRouteUpdaterTest {

    private val server = MockWebServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.close()

    private fun rule(domain: String, outbound: Long) = RouteRule().apply { this.domain.add(domain); outbound_id = outbound }

    @Test
    fun updateReplacesTheRemoteRulesAndKeepsTheOwnOnes() {
        val id = RouteManager.save(RouteProfile().apply {
            name = "remote"; is_remote = true; remote_url = server.url("/route").toString()
            rules.add(rule("own.example", -2L))
        })
        val served = RouteProfile().apply { default_outbound_id = -2L; rules.add(rule("a.example", -3L)) }
        // One response is queued for each of the two updates; update returns null on success.
        repeat(2) { server.enqueue(MockResponse.Builder().body(RouteShare.toShareLink(served) { "" }).build()) }
        assertNull(RemoteRouteUpdater.update(RouteManager.get(id)!!))
        assertNull(RemoteRouteUpdater.update(RouteManager.get(id)!!))

        val stored = RouteManager.get(id)!!
        // After two updates there are still only two rules, so the second pass replaced the served
        // rule instead of adding another.
        assertEquals(listOf("own.example", "a.example"), stored.rules.map { it.domain.single() })
        // The remote flag marks the rule taken from the server, not the profile's own.
        assertEquals(listOf(false, true), stored.rules.map { it.remote })
        assertEquals(-2L, stored.default_outbound_id)

        server.enqueue(MockResponse.Builder().code(404).build())
        assertEquals("HTTP 404", RemoteRouteUpdater.update(stored))
        // The failed update leaves both stored rules in place.
        assertEquals(2, RouteManager.get(id)!!.rules.size)
    }
}
