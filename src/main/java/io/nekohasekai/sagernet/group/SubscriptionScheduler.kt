package io.nekohasekai.sagernet.group

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import androidx.work.multiprocess.RemoteListenableWorker
import androidx.work.multiprocess.RemoteWorkManager
import androidx.work.multiprocess.RemoteWorkerService
import com.google.common.util.concurrent.ListenableFuture
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Automatic subscription updates. A single WorkManager job runs on a period of the gcd of all
 * groups' automatic update intervals (at least [MIN_INTERVAL_MINUTES] minutes) and refreshes
 * the groups that are due. Subscriptions with nothing to update (no URL, archived, auto-update
 * skipped, no interval) are left out.
 */
internal object SubscriptionScheduler {

    private const val WORK_NAME = "SubscriptionScheduler"
    private const val LEGACY_WORK_NAME = "SubscriptionUpdater" // older job, cancelled when scheduling
    private const val KEY_PERIOD = "period"
    const val MIN_INTERVAL_MINUTES = 30

    class Plan(val period: Long, val initialDelay: Long)
    class AutoUpdate(val seconds: Long, val source: IntervalSource)
    enum class IntervalSource { SERVER, GROUP, GLOBAL }

    /**
     * Automatic update interval in effect for a group; null = never updates on its own.
     * Priority: (1) server-reported interval (in hours) when followed, (2) per-group interval,
     * (3) global default. Groups without an explicit follow override follow the global switch,
     * but only while global auto-update is enabled.
     */
    fun resolve(
        group: ProxyGroup,
        globalMinutes: Int = DataStore.subAutoUpdate,
        globalFollow: Boolean = DataStore.subRespectServerInterval,
    ): AutoUpdate? {
        if (group.url.isEmpty() || group.archive || group.skipAutoUpdate) return null
        val subscription = group.subOptions
        // Global minutes below the minimum (for example 0) mean global auto-update is off. That
        // also turns off the inherited server-interval follow.
        val globalEnabled = globalMinutes >= MIN_INTERVAL_MINUTES
        val hintHours = group.subInfo.serverInterval
        val follow = subscription.respectServerInterval ?: (globalEnabled && globalFollow)
        // The server hint is in hours and is not raised to the minimum: 12 h gives 43200 s.
        if (follow && hintHours > 0) return AutoUpdate(hintHours * 3600L, IntervalSource.SERVER)
        // The per-group minutes are raised to the minimum: 10 becomes 30 min, which is 1800 s.
        if (subscription.updateInterval > 0) return AutoUpdate(
            max(subscription.updateInterval, MIN_INTERVAL_MINUTES) * 60L, IntervalSource.GROUP
        )
        if (globalEnabled) return AutoUpdate(globalMinutes * 60L, IntervalSource.GLOBAL)
        return null
    }

    /** Update interval in seconds; 0 = never updates on its own. See [resolve] for precedence. */
    fun interval(
        group: ProxyGroup,
        globalMinutes: Int = DataStore.subAutoUpdate,
        globalFollow: Boolean = DataStore.subRespectServerInterval,
    ): Long = resolve(group, globalMinutes, globalFollow)?.seconds ?: 0L

    /** Whether the group follows the server-reported interval: its own override if set, else
     *  the global switch while global auto-update is enabled. */
    fun followsServerInterval(group: ProxyGroup) =
        group.subOptions.respectServerInterval ?: (DataStore.subAutoUpdate >= MIN_INTERVAL_MINUTES && DataStore.subRespectServerInterval)

    /** Suspends until a WorkManager ListenableFuture completes. */
    private suspend fun <T> await(future: ListenableFuture<T>): T =
        suspendCancellableCoroutine { cont ->
            future.addListener(Runnable {
                try {
                    // The listener runs only after completion, so get() does not block. A failure
                    // or cancellation is rethrown into the waiting coroutine.
                    cont.resume(future.get())
                } catch (throwable: Throwable) {
                    cont.resumeWithException(throwable)
                }
            }) { it.run() }
        }

    /** Wall-clock seconds. */
    private fun nowSeconds() = System.currentTimeMillis() / 1000

    /** The next moment a group is due (last update or attempt + interval); 0 if never updated. */
    private fun due(group: ProxyGroup, interval: Long): Long {
        // Counting the last attempt keeps a failed refresh from being retried on every run. The
        // map lives in memory only and is empty after a process restart.
        val last = max(group.subLastUpdate, attempts[group.id] ?: 0L)
        // A group that was never updated is due at once.
        if (last <= 0) return 0L
        return last + interval
    }

    /** When an automatic update was last started for each group. */
    private val attempts = ConcurrentHashMap<Long, Long>()

    /**
     * gcd(0, b) = b, so the first group seeds the period. For example, gcd(3600, 5400) = 1800.
     */
    private fun gcd(a: Long, b: Long): Long {
        var x = a
        var y = b
        while (y != 0L) {
            val t = x % y
            x = y
            y = t
        }
        return x
    }

    /** Computes the periodic job's ([period], [initialDelay]) in seconds, or null when no group
     *  updates automatically. */
    private fun plan(now: Long): Plan? {
        var period = 0L
        var nextDue = Long.MAX_VALUE
        val globalMinutes = DataStore.subAutoUpdate
        val globalFollow = DataStore.subRespectServerInterval
        for (group in GroupRepo.all()) {
            val seconds = interval(group, globalMinutes, globalFollow)
            if (seconds <= 0) continue
            period = gcd(period, seconds)
            nextDue = min(nextDue, due(group, seconds))
        }
        if (period <= 0) return null
        // Groups at 1800 s and 2700 s give a gcd of 900, which is raised to 1800.
        if (period < MIN_INTERVAL_MINUTES * 60L) {
            // Mixed cadences can yield a tiny gcd; never run more often
            // than the minimum interval.
            period = MIN_INTERVAL_MINUTES * 60L
        }
        // An overdue group gives a delay of 0. A far-off due time is capped at one period, so the
        // first run comes within that period.
        return Plan(period, (nextDue - now).coerceIn(0L, period))
    }

    /** Replaces the single scheduler job, or cancels it when no group updates automatically. */
    fun schedule() {
        runOnDefaultDispatcher {
            try {
                val workManager = RemoteWorkManager.getInstance(app)
                // The legacy job is cancelled on every call, so it never runs alongside this one.
                await(workManager.cancelUniqueWork(LEGACY_WORK_NAME))
                val plan = plan(nowSeconds())
                if (plan == null) {
                    await(workManager.cancelUniqueWork(WORK_NAME))
                    return@runOnDefaultDispatcher
                }
                val request = PeriodicWorkRequestBuilder<UpdateTask>(plan.period, TimeUnit.SECONDS)
                    .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
                    .setInitialDelay(plan.initialDelay, TimeUnit.SECONDS)
                    .setInputData(
                        Data.Builder()
                            .putString(RemoteListenableWorker.ARGUMENT_PACKAGE_NAME, app.packageName)
                            .putString(
                                RemoteListenableWorker.ARGUMENT_CLASS_NAME,
                                RemoteWorkerService::class.java.name
                            )
                            .putLong(KEY_PERIOD, plan.period).build()
                    )
                    .build()
                // UPDATE changes the spec of an existing job with this name instead of adding a
                // second one.
                await(
                    workManager.enqueueUniquePeriodicWork(
                        WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request,
                    )
                )
            } catch (e: Throwable) {
                // A failure is only logged; nothing retries until schedule() is called again.
                Logs.w("SubscriptionScheduler: scheduling failed", e)
            }
        }
    }

    class UpdateTask(context: Context, workerParameters: WorkerParameters) :
        RemoteCoroutineWorker(context, workerParameters) {
        override suspend fun doRemoteWork(): Result {
            val period = inputData.getLong(KEY_PERIOD, 0L)
            // Work enqueued without a period falls back to a 30-minute window.
            val count = checkAutoUpdate(if (period > 0) period else 30 * 60L)
            if (count > 0) {
                // Do not re-plan the schedule before the queued refresh
                // work has actually run.
                SubscriptionQueue.awaitIdle()
            }
            // Reschedule only when the period has changed.
            val plan = plan(nowSeconds())
            // A null plan makes schedule() cancel this job.
            if (plan == null || plan.period != period) schedule()
            return Result.success()
        }
    }

    /** Enqueues the groups that are due within half a check period.
     *  Returns how many groups were queued. */
    private fun checkAutoUpdate(checkPeriod: Long): Int {
        val now = nowSeconds()
        // A group due within the next half period runs now instead of a full period late. With a
        // 3600 s period, a group due in 1500 s is queued.
        val queueTime = now + checkPeriod / 2
        val globalMinutes = DataStore.subAutoUpdate
        val globalFollow = DataStore.subRespectServerInterval
        var queued = 0
        for (group in GroupRepo.all()) {
            val seconds = interval(group, globalMinutes, globalFollow)
            if (seconds <= 0) continue
            if (due(group, seconds) > queueTime) continue
            // The attempt is recorded before the refresh, so due() moves forward even if the
            // refresh fails.
            attempts[group.id] = now
            Logs.i(app.getString(R.string.subs_auto_update_running, group.displayName()))
            SubscriptionQueue.refreshGroup(group.id, interactive = false, userInitiated = false)
            queued++
        }
        return queued
    }
}
