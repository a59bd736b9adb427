/*
 * Stand-in for androidx.work:work-multiprocess (not served on Maven Central): the members the app
 * calls, handing the work to the in-process WorkManager of work-runtime.
 */
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture

abstract class RemoteWorkManager {

    abstract fun cancelUniqueWork(uniqueWorkName: String): ListenableFuture<Void>

    abstract fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        periodicWork: PeriodicWorkRequest,
    ): ListenableFuture<Void>

    private class Local(private val manager: WorkManager) : RemoteWorkManager() {
        @Suppress("UNCHECKED_CAST")
        override fun cancelUniqueWork(uniqueWorkName: String) =
            manager.cancelUniqueWork(uniqueWorkName).result as ListenableFuture<Void>

        @Suppress("UNCHECKED_CAST")
        override fun enqueueUniquePeriodicWork(
            uniqueWorkName: String,
            existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
            periodicWork: PeriodicWorkRequest,
        ) = manager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, periodicWork)
            .result as ListenableFuture<Void>
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): RemoteWorkManager = Local(WorkManager.getInstance(context))
    }
}
