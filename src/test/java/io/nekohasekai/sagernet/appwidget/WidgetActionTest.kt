/*
 * Checks the status widget's next action: two stored socks profiles, the first selected, a widget
 * created through the shadow AppWidgetManager, then two ACTION_NEXT broadcasts to the app's own
 * package. After each, the selected profile must move on, wrapping from the last back to the
 * first, and the widget must finally show the selected profile's name.
 */
package io.nekohasekai.sagernet.appwidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import io.nekohasekai.sagernet.R
import android.os.Looper
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetActionTest {

    @Test
    fun nextMovesSelectedProfileAndWraps() {
        val group = SagerDatabase.groupDao.insert(ProxyGroup())
        val ids = (1..2).map {
            SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = group, type = "socks", name = "p$it", userOrder = it.toLong()))
        }
        DataStore.selectedProxy = ids[0]
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(StatusWidgetProvider::class.java, R.layout.widget_status)
        // From p1, the first broadcast selects p2 and the second wraps back to p1.
        for (expected in listOf(ids[1], ids[0])) {
            app.sendBroadcast(Intent(Widgets.ACTION_NEXT).setPackage(app.packageName))
            // The broadcast's effect may land after the main looper goes idle, so this polls up to
            // 100 times with 20 ms sleeps.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (DataStore.selectedProxy == expected) break
                Thread.sleep(20)
            }
            assertEquals(expected, DataStore.selectedProxy)
        }
        // The widget is redrawn with the selected profile.
        fun title() = widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_title)!!.text.toString()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (title() == "p1") break
            Thread.sleep(20)
        }
        assertEquals("p1", title())
    }
}
