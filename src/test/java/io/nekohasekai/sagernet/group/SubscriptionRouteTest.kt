/*
 * Updates a subscription with importSubRoute on, where the response carries a route in the
 * SubscriptionRoute header, and checks the route it creates. The body holds one socks5 link and
 * the header's JSON lists one proxied domain. The created route is reached through the group's
 * routeId and points back to the group through source_gid.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RouteManager
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionRouteTest {

    private val server = MockWebServer()

    @After
    fun stop() = server.close()

    @Test
    fun updateImportsTheRouteTheSubscriptionProvides() = runBlocking {
        server.start()
        val group = GroupRepo.add(ProxyGroup(name = "sub", url = server.url("/sub").toString(), importSubRoute = true))
        server.enqueue(
            MockResponse.Builder().body("socks5://a.example.com:1080#a")
                .addHeader(SubscriptionRoute.HEADER, """{"GlobalProxy":"false","ProxySites":["domain:a.example"]}""").build(),
        )
        // The non-null assertion fails the test if update returns null.
        SubscriptionClient.update(group.id, interactive = true, userInitiated = true)!!

        val route = RouteManager.get(GroupRepo.get(group.id)!!.routeId)!!
        assertEquals(group.id, route.source_gid)
        assertEquals(-2L, route.default_outbound_id)
        // Exactly one rule has outbound -1, and its domain suffix is the one listed in the header.
        assertEquals(listOf("a.example"), route.rules.single { it.outbound_id == -1L }.domain_suffix)
    }
}
