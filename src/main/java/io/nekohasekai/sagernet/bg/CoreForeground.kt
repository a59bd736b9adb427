package io.nekohasekai.sagernet.bg

import android.app.Notification
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.ktx.app

/**
 * Keeps [CoreService] in the foreground while a background job (a diagnostics capture, a scan)
 * runs; each job holds it under its own reason and shows its own notification.
 */
object CoreForeground {

    const val NOTIFICATION_ID = 2

    private val reasons = LinkedHashMap<String, Notification>()

    @Volatile
    internal var service: CoreService? = null

    /** The notification of the last acquire, for a start that runs after its job was released. */
    @Volatile
    internal var lastAcquired: Notification? = null

    fun acquire(reason: String, notification: Notification) {
        synchronized(this) { reasons[reason] = notification; lastAcquired = notification }
        service?.enterForeground(notification)
        // Started each time: the last job's release stopped it, though a binding may keep it alive.
        ContextCompat.startForegroundService(app, CoreService.intent(app))
    }

    fun notify(notification: Notification) {
        if (synchronized(this) { reasons.isEmpty() }) return
        runCatching { NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, notification) }
    }

    fun release(reason: String) {
        val next = synchronized(this) {
            reasons.remove(reason)
            reasons.values.lastOrNull()
        }
        val running = service ?: return
        if (next != null) running.enterForeground(next) else {
            running.leaveForeground()
            running.stopSelf()
        }
    }

    /** The notification of the newest job still running, if any. */
    internal fun current(): Notification? = synchronized(this) { reasons.values.lastOrNull() }
}
