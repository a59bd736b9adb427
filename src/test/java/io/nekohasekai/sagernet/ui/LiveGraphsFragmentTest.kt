package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveGraphsFragmentTest {

    @Test
    fun graphsReceiveTheServiceLiveStats() {
        DataStore.serviceMode = "proxy"
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        DataStore.selectedProxy = SagerDatabase.proxyDao.addProxy(
            ProxyEntity(groupId = group, type = "socks", name = "n", outboundJson = """{"type":"socks","server":"127.0.0.1","server_port":1080}""")
        )
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        val service = controller.get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, ProxyService::class.java).setAction(Action.SERVICE),
            ComponentName(app, ProxyService::class.java),
            service.data.binder,
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.fab.performClick()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        main.onNavigationItemSelected(main.binding.navView.menu.findItem(R.id.nav_live_graphs))

        val series = LiveHistory.INSTANCE.series
        // The service samples once a (real) second; the fake clock moves less than that meanwhile.
        for (i in 0 until 120) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            if (series.size > 0 && service.data.state == BaseService.State.Connected) break
            Thread.sleep(250)
        }
        assertTrue(series.size > 0)
        assertEquals(0f, series.value(0, series.size - 1), 0f)
        // Stop the core, so its loopback inbound is free for the next test.
        main.binding.fab.performClick()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (service.data.state == BaseService.State.Stopped) break
            Thread.sleep(20)
        }
    }
}
