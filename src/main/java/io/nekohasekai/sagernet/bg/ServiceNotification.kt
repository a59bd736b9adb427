/*
 * Keeps a running service's foreground notification and tracks whether the screen is interactive.
 * The constructor creates the channel, reads the current screen state, registers for screen
 * broadcasts and starts the foreground. postNotificationTitle reposts the kept builder with a new
 * title, and destroy unregisters and removes the notification.
 */
package io.nekohasekai.sagernet.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.ProxyEntity
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The running service's foreground notification: the profile as title, a Stop action, and whether
 * the screen is on (the auto selector measures less often while it is off).
 */
class ServiceNotification(
    private val service: BaseService.Interface,
    title: String,
    private val channel: String,
    visible: Boolean = false,
) : BroadcastReceiver() {

    /**
     * Starts true, is set from PowerManager in init, then follows each screen broadcast.
     */
    val screenOn = MutableStateFlow(true)

    /**
     * Throws ClassCastException when the interface is implemented by something other than a
     * Service.
     */
    private val context = service as Service
    /**
     * Kept for the object's lifetime, so a title update reuses every other setting. The Stop
     * action broadcasts Action.CLOSE restricted to this package.
     */
    private val builder = NotificationCompat.Builder(context, channel)
        .setWhen(0)
        .setOngoing(true)
        .setShowWhen(false)
        .setSmallIcon(R.drawable.ic_throne_tile)
        .setContentTitle(title)
        .setContentIntent(SagerNet.configureIntent(context))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(if (visible) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
        .addAction(
            R.drawable.ic_notification_stop, context.getString(R.string.service_stop),
            PendingIntent.getBroadcast(
                context, 0, Intent(Action.CLOSE).setPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )

    init {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(channel, context.getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Falls back to true when no PowerManager is available.
        screenOn.value = context.getSystemService(PowerManager::class.java)?.isInteractive ?: true
        ContextCompat.registerReceiver(
            context, this,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Runs after the channel exists, since on API 26+ a notification needs its channel.
        context.startForeground(NOTIFICATION_ID, builder.build())
    }

    override fun onReceive(context: Context, intent: Intent) {
        screenOn.value = intent.action == Intent.ACTION_SCREEN_ON
    }

    fun postNotificationTitle(title: String) {
        builder.setContentTitle(title)
        // Errors from notify are dropped, so a title change never throws into the caller.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build()) }
    }

    fun destroy() {
        // unregisterReceiver throws when this receiver is not registered, as on a second destroy.
        runCatching { context.unregisterReceiver(this) }
        context.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    companion object {
        /**
         * Shared by startForeground and notify, so a new title replaces the foreground
         * notification.
         */
        const val NOTIFICATION_ID = 1

        suspend fun genTitle(profile: ProxyEntity): String = profile.displayName()
    }
}
