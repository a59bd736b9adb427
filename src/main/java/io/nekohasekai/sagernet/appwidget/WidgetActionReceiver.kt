package io.nekohasekai.sagernet.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileOrder
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * Handles the NEXT / PREVIOUS taps on the home-screen widget. A running service is told to move to
 * the neighbouring profile; otherwise only the selection stored in [DataStore] is moved, using the
 * order from [ProfileOrder], and the widget is redrawn.
 */
class WidgetActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val direction = when (intent.action) {
            "io.nekohasekai.sagernet.appwidget.NEXT" -> 1
            "io.nekohasekai.sagernet.appwidget.PREVIOUS" -> -1
            else -> return
        }

        val service = DataStore.baseService
        if (service != null && service.data.state.canStop) {
            service.switchRelative(direction)
            return
        }

        // Not connected: slide the profile selection along behind the scenes.
        val pending = goAsync()
        val appContext = context.applicationContext
        runOnDefaultDispatcher {
            try {
                // With no neighbour the selection stays put, but the widget is still redrawn.
                ProfileOrder.INSTANCE.neighbour(DataStore.selectedProxy, direction)?.let {
                    DataStore.selectedProxy = it.id
                }
                Widgets.render(appContext)
            } finally {
                pending.finish()
            }
        }
    }
}
