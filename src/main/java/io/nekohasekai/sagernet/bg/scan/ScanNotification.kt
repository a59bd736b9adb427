/*
 * Shows one ongoing foreground notification that summarizes the running scans and offers a stop
 * action. start registers a stop receiver that cancels the caller's scope, acquires the foreground
 * slot under REASON with an initial notification, and launches a refresh loop. That loop rebuilds
 * from current() about once per second, but only after changed() has marked the state dirty.
 * finish undoes all of this, and both start and finish are serialized on lock. build renders a
 * single scan with a progress bar, or several scans as one line each.
 */
package io.nekohasekai.sagernet.bg.scan

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.CoreForeground
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ScanNotification {

    private const val REFRESH_MS = 1000L
    private const val ACTION_STOP = "io.nekohasekai.sagernet.SCAN_STOP"

    const val REASON = "scans"

    /**
     * Guards refresher and receiver, so that a concurrent start and finish cannot both register or
     * release.
     */
    private val lock = Any()
    private var refresher: Job? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * Volatile because changed() may be called from any thread while the refresh loop reads the
     * flag.
     */
    @Volatile
    private var dirty = false

    fun start(
        scope: CoroutineScope,
        items: List<ScanNotificationItem>,
        current: () -> List<ScanNotificationItem>,
    ): Unit = synchronized(lock) {
        // A second start while the loop exists is ignored, so REASON is acquired only once per
        // start/finish pair.
        if (refresher != null) return

        // The notification's stop action cancels the running scans.
        val stopReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                scope.cancel()
            }
        }
        try {
            ContextCompat.registerReceiver(
                app,
                stopReceiver,
                IntentFilter(ACTION_STOP),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiver = stopReceiver
        } catch (e: Exception) {
            Logs.w(e)
        }
        CoreForeground.acquire(REASON, build(items))

        // Cleared before the loop starts because the initial notification was already built from
        // items.
        dirty = false
        refresher = scope.launch {
            while (isActive) {
                delay(REFRESH_MS)
                // Clearing the flag before rebuilding lets a change made during build be picked up
                // on the next tick, which caps bursts of changes at one update per second.
                if (!dirty) continue
                dirty = false
                CoreForeground.notify(build(current()))
            }
        }
    }

    fun changed() {
        dirty = true
    }

    fun finish(): Unit = synchronized(lock) {
        // finish without an active start returns here, so it never releases REASON that it did not
        // acquire.
        val job = refresher ?: return
        job.cancel()
        refresher = null
        receiver?.let {
            try {
                app.unregisterReceiver(it)
            } catch (_: Throwable) {
            }
        }
        receiver = null
        CoreForeground.release(REASON)
    }

    fun build(items: List<ScanNotificationItem>): Notification {
        val single = items.singleOrNull()

        val header: CharSequence
        val body: String
        if (single != null) {
            var who = kind(single)
            if (single.label.isNotBlank()) who = app.getString(R.string.scan_notify_title, who, single.label)
            header = who
            body = listOf(single.state.stage, progress(single))
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        } else {
            header = app.resources.getQuantityString(R.plurals.scan_notify_many, items.size, items.size)
            body = items.joinToString("\n") { buildLine(it) }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every rebuild,
        // and setPackage keeps the broadcast inside the app, matching the not-exported receiver.
        val stopIntent = PendingIntent.getBroadcast(
            app,
            0,
            Intent(ACTION_STOP).setPackage(app.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(app, "connection-test").apply {
            setSmallIcon(R.drawable.ic_throne_tile)
            setContentTitle(header)
            setContentText(body.substringBefore('\n'))
            setStyle(NotificationCompat.BigTextStyle().bigText(body))
            setOngoing(true)
            setOnlyAlertOnce(true)
            setShowWhen(false)
            setCategory(NotificationCompat.CATEGORY_PROGRESS)
            setSilent(true)
            setContentIntent(SagerNet.configureIntent(app))
            addAction(
                R.drawable.ic_notification_stop,
                app.getText(R.string.stop),
                stopIntent,
            )
            if (single != null) {
                // total is clamped into the Int range, and tested is clamped to [0, max]. A total
                // of 0 shows an indeterminate bar, and a total above Int.MAX_VALUE is capped.
                val max = single.state.total.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
                val value = single.state.tested.coerceIn(0, max.toLong()).toInt()
                setProgress(max, value, max <= 0)
            }
        }
        return builder.build()
    }

    private fun buildLine(item: ScanNotificationItem): CharSequence {
        // In the multi-scan list, a blank label falls back to the scan kind.
        val who = item.label.ifBlank { kind(item) }
        return app.getString(R.string.scan_notify_line, who, progress(item))
    }

    private fun kind(item: ScanNotificationItem) = app.getString(
        if (item.finder) R.string.scan_notify_finder else R.string.scan_notify_resolver,
    )

    private fun progress(item: ScanNotificationItem): String {
        val state = item.state
        val parts = ArrayList<String>()
        if (item.finder) {
            // Finder scans always show tested/total as seconds, even when total is 0.
            parts += app.getString(R.string.scan_progress_seconds, state.tested, state.total)
        } else if (state.total > 0) {
            // Computed in Long before narrowing; for example, 30 of 120 gives 25, and tested above
            // total is clamped to 100.
            val percent = (state.tested.coerceIn(0, state.total) * 100 / state.total).toInt()
            parts += app.getString(
                R.string.scan_progress_count,
                state.tested.toString(),
                state.total.toString(),
                percent,
            )
        }
        parts += app.resources.getQuantityString(R.plurals.scan_found, state.found, state.found)
        // The removed count appears only when it is positive, while the found count is always
        // shown.
        if (state.removed > 0) {
            parts += app.resources.getQuantityString(R.plurals.scan_removed, state.removed, state.removed)
        }
        return parts.joinToString(" · ")
    }
}
