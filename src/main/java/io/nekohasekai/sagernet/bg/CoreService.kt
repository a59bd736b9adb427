package io.nekohasekai.sagernet.bg

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.ServiceCompat

/**
 * Hosts the core's tools for the UI ([CoreBinder], bound through [CoreServiceClient]) and holds the
 * foreground for background jobs through [CoreForeground].
 */
class CoreService : Service() {

    private val binder = CoreBinder()

    override fun onCreate() {
        super.onCreate()
        CoreForeground.service = this
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = CoreForeground.current()
        if (notification != null) enterForeground(notification) else {
            // The job was released before this start ran; a foreground start must still enter the
            // foreground once before it stops.
            CoreForeground.lastAcquired?.let(::enterForeground)
            leaveForeground()
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    fun enterForeground(notification: Notification) {
        startForeground(CoreForeground.NOTIFICATION_ID, notification)
    }

    fun leaveForeground() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        if (CoreForeground.service === this) CoreForeground.service = null
        super.onDestroy()
    }

    companion object {
        fun intent(context: Context) = Intent(context, CoreService::class.java)
    }
}
