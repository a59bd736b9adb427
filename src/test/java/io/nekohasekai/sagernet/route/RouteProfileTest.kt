/*
 * Checks route profiles: saving and reading back through RouteManager, share-link round trips
 * through RouteShare, value checks in RouteRule.checkValue and appendSimpleAddressRule, and rule
 * matching through RouteTester. twoRules builds the fixture used by several tests: a domain suffix
 * rule sent to outbound -2, and a keyword rule with the reject action.
 */
package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.bg.RouteTester
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.outbound.json.JsonInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteProfileTest {

    private fun twoRules() = RouteProfile().apply {
        name = "home"
        // Outbound id -2 is what the tester below reports as direct for a matching domain.
        rules.add(RouteRule().apply { name = "lan"; domain_suffix.add("example.com"); outbound_id = -2L })
        rules.add(RouteRule().apply { name = "ads"; domain_keyword.add("ads"); action = "reject" })
    }

    @Test
    fun profileWithTwoRulesIsSavedAndReadBack() {
        val id = RouteManager.save(twoRules())
        val read = RouteManager.get(id)!!
        assertEquals("home", read.name)
        assertEquals(listOf("lan", "ads"), read.rules.map { it.name })
        assertEquals(listOf("example.com"), read.rules[0].domain_suffix)
        assertEquals(-2L, read.rules[0].outbound_id)
        assertEquals("reject", read.rules[1].action)
    }

    @Test
    fun shareLinkImportsTheRules() {
        // The lambda passed to toShareLink returns an empty string for every call.
        val link = RouteShare.toShareLink(twoRules()) { "" }
        // profileIdResolver is passed so outbound ids can be resolved on import; -2 is expected to
        // survive unchanged.
        val imported = RouteShare.fromShareInput(link, RouteManager.profileIdResolver())
        val profile = imported.profile!!
        assertEquals("home", profile.name)
        assertEquals(listOf("example.com"), profile.rules[0].domain_suffix)
        assertEquals(-2L, profile.rules[0].outbound_id)
        assertEquals("reject", profile.rules[1].action)
        // The prefix followed by an invalid percent sequence yields a result with a null profile
        // instead of throwing.
        assertNull(RouteShare.fromShareInput(RouteShare.PREFIX + "%%%", { null }).profile)
    }

    @Test
    fun invalidRuleValueIsRefused() {
        // 70000 is above the largest port, 65535; a /40 prefix is longer than IPv4's 32 bits; and
        // 2000:1000 starts above its end. Each yields a non-null message, while 443 yields null.
        assertNotNull(RouteRule.checkValue("port", "70000"))
        assertNotNull(RouteRule.checkValue("ip_cidr", "10.0.0.0/40"))
        assertNotNull(RouteRule.checkValue("port_range", "2000:1000"))
        assertNull(RouteRule.checkValue("port", "443"))
        // A simple-list line with a bad value adds no rule.
        val profile = RouteProfile()
        // 300 is not a valid IPv4 octet, so the line returns false and the rule list stays empty.
        assertFalse(profile.appendSimpleAddressRule("ip:300.1.1.1", -2L, null))
        assertTrue(profile.rules.isEmpty())
    }

    @Test
    fun testerPicksTheMatchingRuleElseTheDefault() = runBlocking {
        val group = GroupRepo.add(ProxyGroup(name = "g"))
        val proxy = ProfileManager.createProfile(
            group.id,
            ProxyEntity(type = "socks", name = "s", outboundJson = "{\"type\":\"socks\",\"server\":\"127.0.0.1\",\"server_port\":1080}"),
        )
        // The socks profile becomes the selected proxy, which the tester is expected to report as
        // proxy when no rule matches.
        DataStore.selectedProxy = proxy.id
        val routeId = RouteManager.save(twoRules())
        // Builds the tester's JSON request from the saved route id, the domain, port 443 and tcp,
        // and parses the reply.
        fun test(domain: String) = JsonInput.parseObject(
            RouteTester.test("{\"route_id\":$routeId,\"domain\":\"$domain\",\"port\":443,\"network\":\"tcp\"}"),
        )
        val hit = test("www.example.com")
        assertEquals(hit.toCompact(), "direct", hit.obj("result").string("outbound"))
        assertFalse(hit.obj("result").bool("is_final"))
        // origins lists the rules that matched, and the first is lan.
        assertEquals("lan", hit.array("origins").let { (it[0] as io.nekohasekai.sagernet.outbound.json.JsonObject).string("name") })
        assertEquals("reject", test("ads.net").obj("result").string("action"))
        val miss = test("other.org").obj("result")
        assertEquals("proxy", miss.string("outbound"))
        // other.org matches neither rule, so the default outbound is used and is_final is true.
        assertTrue(miss.bool("is_final"))
    }
}
