/*
 * Checks CoreConfigs.buildChainStepTest, which builds one core config to probe each step of a
 * proxy chain. Hops are stored socks profiles and the group's landing proxy is the last step; a
 * hop that cannot be built makes the whole build null and has its index reported.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.outbound.config.PortLease
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreConfigsTest {

    private fun profile(group: Long, server: String) = SagerDatabase.proxyDao.addProxy(
        ProxyEntity(groupId = group, type = "socks", outboundJson = """{"type":"socks","server":"$server","server_port":1080}""")
    )

    @Test
    fun chainStepsDetourThroughEarlierHopsAndEndAtLanding() {
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        val hops = listOf(profile(group, "127.0.0.1"), profile(group, "127.0.0.2"))
        val landing = profile(group, "127.0.0.3")
        // The landing proxy is set on the stored group record.
        SagerDatabase.groupDao.update(SagerDatabase.groupDao.getById(group)!!.copy(landingProxyId = landing))

        // The PortLease is closed by use once the config is built.
        val built = PortLease().use { CoreConfigs.buildChainStepTest(hops, group, it) }
        val outbounds = JSONObject(built.build!!.coreConfig).getJSONArray("outbounds")
        val byTag = (0 until outbounds.length()).associate { outbounds.getJSONObject(it).let { o -> o.getString("tag") to o } }
        // With hops h0, h1 and landing L: chain-1 (h1) detours through chain-0, chain-2 (L)
        // through chain-1, and alone-1 is h1 with no detour; chain-2's probe reports hop 2.
        assertEquals("chain-0", byTag.getValue("chain-1").getString("detour"))
        assertEquals("chain-1", byTag.getValue("chain-2").getString("detour"))
        assertEquals("127.0.0.3", byTag.getValue("chain-2").getString("server"))
        assertEquals(false, byTag.getValue("alone-1").has("detour"))
        assertEquals(listOf("chain-0", "chain-1", "alone-1", "chain-2"), built.build!!.outboundTags)
        assertEquals(2, built.tagToProbe.getValue("chain-2").hop)
    }

    @Test
    fun unbuildableHopIsReported() {
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        val built = CoreConfigs.buildChainStepTest(listOf(profile(group, "127.0.0.1"), profile(group, "")), group, PortLease())
        assertNull(built.build)
        // The empty server is hop 1, the only index in invalidHops.
        assertEquals(setOf(1), built.invalidHops)
    }
}
