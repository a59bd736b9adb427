/*
 * Stand-in for androidx.work:work-multiprocess (not served on Maven Central): a worker whose
 * doRemoteWork runs in this process, as a work-runtime CoroutineWorker.
 */
package androidx.work.multiprocess

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

abstract class RemoteCoroutineWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    abstract suspend fun doRemoteWork(): Result

    final override suspend fun doWork(): Result = doRemoteWork()
}
