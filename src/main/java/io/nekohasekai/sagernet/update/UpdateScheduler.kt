/*
 * Keeps one daily update check scheduled through multiprocess WorkManager and runs it in a remote
 * worker. The schedule method reads the toggle, then either cancels the unique work or enqueues a
 * periodic request that is limited to unmetered networks, waiting on each returned future through
 * await. When the work fires, CheckTask reads the toggle again, runs UpdateChecker off the main
 * thread and posts a notification for an available offer unless the user skipped that version
 * code.
 */
package io.nekohasekai.sagernet.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import androidx.work.multiprocess.RemoteWorkManager
import androidx.work.multiprocess.RemoteWorkerService
import com.google.common.util.concurrent.ListenableFuture
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Owns the periodic [UpdateChecker] schedule.
 */
object UpdateScheduler {

    /**
     * Cancel and enqueue share this unique name, so at most one periodic schedule exists.
     */
    private const val WORK_NAME = "UpdateCheck"

    suspend fun <T> await(future: ListenableFuture<T>): T {
        return suspendCancellableCoroutine { cont ->
            future.addListener({
                // The listener runs inline on whatever thread completes the future, so get() does
                // not block here, and a failed future resumes the coroutine with that exception.
                cont.resumeWith(runCatching { future.get() })
            }, Executor { it.run() })
        }
    }

    /**
     * Re-arms the daily check from the current toggle through [RemoteWorkManager].
     *
     * [keepExisting] keeps an already enqueued schedule (`KEEP`) instead of
     * replacing it (`UPDATE`).
     *
     * [enabled] overrides the stored toggle.
     */
    fun schedule(keepExisting: Boolean = false, enabled: Boolean? = null) {
        runOnDefaultDispatcher {
            val workManager = RemoteWorkManager.getInstance(app)
            runCatching {
                // An explicit enabled argument wins over the stored toggle, so a caller can apply
                // a new value before it is saved.
                if (!(enabled ?: DataStore.updateCheckAuto)) {
                    // Waits for the cancellation, then leaves the whole block, so no request is
                    // built.
                    await(workManager.cancelUniqueWork(WORK_NAME))
                    return@runOnDefaultDispatcher
                }
                val request =
                    PeriodicWorkRequestBuilder<CheckTask>(1, TimeUnit.DAYS)
                        .setConstraints(
                            Constraints(
                                requiredNetworkType = NetworkType.UNMETERED,
                            )
                        )
                        // Tells the remote worker which package and service run the work.
                        .setInputData(
                            Data.Builder()
                                .putString(
                                    "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME",
                                    app.packageName,
                                )
                                .putString(
                                    "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_CLASS_NAME",
                                    RemoteWorkerService::class.java.name,
                                )
                                .build()
                        )
                        .build()
                await(
                    workManager.enqueueUniquePeriodicWork(
                        WORK_NAME,
                        if (keepExisting) {
                            // Leaves the running schedule and its timing untouched.
                            ExistingPeriodicWorkPolicy.KEEP
                        } else {
                            // Replaces the stored request on the existing schedule.
                            ExistingPeriodicWorkPolicy.UPDATE
                        },
                        request,
                    )
                )
            }.onFailure {
                // Failures from either await are only logged, and the caller is not told.
                Logs.w("UpdateScheduler: scheduling failed", it)
            }
        }
    }

    /** Background update check; notifies when a non-skipped update is available. */
    class CheckTask(appContext: Context, params: WorkerParameters) :
        RemoteCoroutineWorker(appContext, params) {

        override suspend fun doRemoteWork(): Result {
            // The toggle is read again here, so a schedule left over from before the user disabled
            // checks does nothing.
            if (!DataStore.updateCheckAuto) return Result.success()
            val result = withContext(Dispatchers.IO) { UpdateChecker.check(applicationContext) }
            // A versionCode of 0 always notifies; otherwise a skipped code of 42 suppresses an
            // offer of 42 but not one of 43.
            if (result is UpdateChecker.Result.Available &&
                (result.offer.versionCode == 0L ||
                    result.offer.versionCode != DataStore.updateSkippedVersionCode)
            ) {
                UpdateNotifications.available(applicationContext, result.offer)
            }
            // Reports success in every case, so no retry is requested.
            return Result.success()
        }
    }
}
