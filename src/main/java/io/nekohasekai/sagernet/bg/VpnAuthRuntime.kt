/*
 * Keeps at most one sign-in session, tied to the running proxy, and registers it as the core's VPN
 * status listener. Each status JSON is parsed into a state, expired challenges are dropped, and a
 * changed state updates the notifications and goes out through the service binder. The listener
 * callback, the expiry timer, onStarted and onClosed all lock on this object. onClosed marks the
 * session closed, so late callbacks and timer ticks are ignored.
 */
package io.nekohasekai.sagernet.bg

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.VpnAuthActivity
import io.dravotia.mobile.Instance
import io.dravotia.mobile.VPNStatusListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Tracks VPN sign-in challenges reported by the active proxy instance, maps
 * core payloads to [VpnAuthState], posts one notification per challenge and
 * forwards submit/cancel back to the core.
 *
 * Only one session is active at a time.
 */
object VpnAuthRuntime {

    const val CHANNEL = "vpn-sign-in"

    /** Marker posted as the "key" for a failed challenge, so the same refusal
     *  does not re-notify every refresh. */
    private const val POSTED_FAILURE = "\u001ffailed"
    /**
     * Notifications are told apart only by this prefix plus the challenge tag; the id stays fixed.
     */
    private const val NOTIFICATION_TAG = "vpn-auth:"
    private const val NOTIFICATION_ID = 1

    class Session(
        val proxy: ProxyInstance,
        val service: BaseService.Interface,
    ) : VPNStatusListener {
        val box: Instance = proxy.box
        var state: VpnAuthState = VpnAuthState.EMPTY
        /**
         * Set once by closeLocked; callbacks and expiry ticks check it so a closed or replaced
         * session never posts again.
         */
        @Volatile
        var closed: Boolean = false
        /**
         * Last payload from the core; refresh re-parses it, so an expiry tick rebuilds the state
         * from the same payload with a later clock.
         */
        var raw: String? = null

        /** challenge tag -> notification key currently posted; lets us tell
         *  a new challenge (post) from a stage change (update) and drop
         *  notifications for challenges that are gone. */
        val posted = HashMap<String, String>()

        /** One-shot timer for the soonest challenge expiry. */
        var expiry: Job? = null

        /**
         * Falls back to the profile's display name when the tag has no outbound name.
         */
        fun nameOf(tag: String): String =
            proxy.config.outboundNames[tag] ?: proxy.displayProfileName

        override fun onVPNStatus(json: String) {
            synchronized(this@VpnAuthRuntime) {
                if (closed) return
                raw = json
                refresh(this)
            }
        }
    }

    /**
     * Read and written only while holding this object's monitor.
     */
    private var session: Session? = null

    fun onStarted(proxy: ProxyInstance) {
        val service = proxy.service ?: return
        proxy.boxOrNull ?: return
        // The session is installed before watching starts, so status callbacks that arrive during
        // watchVPNStatus already find it current; any previous session is closed first, which
        // clears its notifications.
        val starting = Session(proxy, service)
        synchronized(this) {
            session?.let(::closeLocked)
            session = starting
        }
        val watching = try {
            starting.box.watchVPNStatus(starting)
        } catch (t: Throwable) {
            Logs.w("vpn sign-in: ${t.readableMessage}")
            false
        }
        // The identity check keeps a session installed meanwhile by a newer onStarted from being
        // dropped.
        if (!watching) synchronized(this) {
            if (session === starting) session = null
        }
    }

    fun onClosed(proxy: ProxyInstance) {
        val finished = synchronized(this) {
            val current = session ?: return
            // A close for a proxy that is no longer current is ignored, so it cannot tear down a
            // newer session.
            if (current.proxy !== proxy) return
            session = null
            closeLocked(current)
            current
        }
        // Runs outside the lock, and only when the last state sent out was non-empty.
        if (finished.state != VpnAuthState.EMPTY) {
            finished.service.data.binder.vpnAuthChanged(VpnAuthState.EMPTY.toJson())
        }
    }

    /** Current challenge state as JSON. */
    fun stateJson(): String = (synchronized(this) { session?.state } ?: VpnAuthState.EMPTY).toJson()

    /**
     * Answer a pending challenge. Returns "" on success, else a readable error.
     */
    fun submit(tag: String, key: String, code: String): String =
        withBox { it.submitVPNChallenge(tag, key, code) }

    /** Cancel a pending challenge. Returns "" on success, else a readable
     *  error. */
    fun cancel(tag: String, key: String): String =
        withBox { it.cancelVPNChallenge(tag, key) }

    private fun withBox(block: (Instance) -> Unit): String {
        // The lock covers only the read of the box; the core call runs without holding the
        // monitor. Success returns an empty string.
        val box = synchronized(this) { session?.box } ?: return app.getString(R.string.vpn_auth_gone)
        return try {
            block(box)
            ""
        } catch (t: Throwable) {
            t.readableMessage
        }
    }

    private fun refresh(session: Session) {
        val now = System.currentTimeMillis()
        val core = VpnAuthState.fromCore(session.raw, session::nameOf)
        // Expired challenges are removed before comparing, so an expiry tick that drops one yields
        // a changed state.
        val fresh = core.copy(challenges = core.challenges.filter { !it.expired(now) })
        // Runs before the equality check so the timer is re-armed even when nothing else changed.
        scheduleExpiry(session, fresh, now)
        if (fresh == session.state) return
        session.state = fresh
        post(session, fresh)
        session.service.data.binder.vpnAuthChanged(fresh.toJson())
    }

    /** Arm a one-shot expiry tick for the soonest challenge deadline so
     *  expired challenges are dropped on time. */
    private fun scheduleExpiry(session: Session, state: VpnAuthState, now: Long) {
        // Cancelling the old timer keeps at most one tick pending per session.
        session.expiry?.cancel()
        // Deadlines are in seconds and 0 means none. Example: deadline 100 and now 95000 ms gives
        // a delay of 5000 ms; a deadline already past gives a negative delay, which returns at
        // once.
        val nextDeadlineMs = state.challenges
            .filter { it.deadline > 0 }
            .minOfOrNull { it.deadline * 1000 }
            ?: return
        session.expiry = runOnDefaultDispatcher {
            delay(nextDeadlineMs - now)
            synchronized(this@VpnAuthRuntime) {
                if (!session.closed) refresh(session)
            }
        }
    }

    private fun post(session: Session, state: VpnAuthState) {
        val context = session.service as Context
        // Maps tag to the key that should be shown; insertion order keeps challenges ahead of
        // failures.
        val desired = LinkedHashMap<String, String>()
        for (challenge in state.challenges) {
            desired[challenge.tag] = challenge.key
        }
        for (failure in state.failures) {
            // A live challenge for the same tag wins over a failure for that tag.
            if (failure.authFailed && !desired.containsKey(failure.tag)) {
                desired[failure.tag] = POSTED_FAILURE
            }
        }
        // Cancels notifications for tags that no longer have a challenge or a refusal.
        for (tag in (session.posted.keys - desired.keys)) {
            cancelNotification(context, tag)
        }
        // Alerts are silenced while the app UI is in the foreground.
        val silent = session.service.data.binder.uiForeground()
        for ((tag, notificationKey) in desired) {
            // The same key means the same notification is already up; a new key for a known tag
            // (stage change) reposts under that tag and replaces it.
            if (session.posted[tag] == notificationKey) continue
            if (notificationKey == POSTED_FAILURE) {
                val failure = state.failure(tag) ?: continue
                notify(
                    context,
                    tag,
                    context.getString(R.string.vpn_auth_refused_title, failure.name),
                    failure.error.ifEmpty { context.getString(R.string.vpn_auth_refused_text) },
                    silent,
                )
            } else {
                val challenge = state.challenge(tag) ?: continue
                notify(
                    context,
                    tag,
                    context.getString(R.string.vpn_auth_notification_title, challenge.name),
                    challenge.error.ifEmpty { challenge.message.ifEmpty {
                        context.getString(R.string.vpn_auth_notification_text)
                    } },
                    silent,
                )
            }
        }
        // Posted becomes exactly the desired set, including entries skipped by the continue
        // statements.
        session.posted.clear()
        session.posted.putAll(desired)
    }

    private fun notify(
        context: Context,
        tag: String,
        title: String,
        body: String,
        silent: Boolean,
    ) {
        // The tag's hash is the request code so each tag gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_sign_in)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    tag.hashCode(),
                    VpnAuthActivity.intent(context, tag)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .setSilent(silent)
        try {
            // Creating the channel each time is harmless because an existing channel with this id
            // is kept.
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(context.getString(R.string.vpn_auth_channel))
                    .build()
            )
            NotificationManagerCompat.from(context)
                .notify(NOTIFICATION_TAG + tag, NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            // Notification permission denied.
        }
    }

    /**
     * The caller must hold this object's monitor; both shown callers do.
     */
    private fun closeLocked(session: Session) {
        session.closed = true
        session.expiry?.cancel()
        val context = session.service as Context
        for (tag in session.posted.keys) {
            cancelNotification(context, tag)
        }
        session.posted.clear()
    }

    private fun cancelNotification(context: Context, tag: String) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG + tag, NOTIFICATION_ID)
    }
}
