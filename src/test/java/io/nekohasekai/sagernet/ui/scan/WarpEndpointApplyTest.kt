package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.outbound.types.WireGuard
import io.nekohasekai.sagernet.scan.IpListEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WarpEndpointApplyTest {

    @Test
    fun chosenEndpointIsWrittenToTheProfile() = runBlocking {
        val warp = WireGuard().apply {
            peer.address = "engage.cloudflareclient.com"
            serverPort = 2408
        }
        val saved = ProfileManager.createProfile(1L, ProxyEntity().putOutbound(warp))

        val error = ScanClient.applyWarpEndpoint(saved.id, IpListEntry("127.0.0.1", 500), false, false)

        assertEquals("", error)
        val applied = ProfileManager.getProfile(saved.id)!!.outbound as WireGuard
        assertEquals("127.0.0.1", applied.peer.address)
        assertEquals(500, applied.serverPort)
    }
}
