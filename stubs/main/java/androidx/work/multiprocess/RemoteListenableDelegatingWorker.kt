/*
 * Stand-in for androidx.work:work-multiprocess (not served on Maven Central): the worker that
 * work-runtime stores in place of one whose input names a remote service
 * (RemoteListenableWorker.ARGUMENT_PACKAGE_NAME / ARGUMENT_CLASS_NAME), keeping the original
 * worker's class name under ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME. With the stand-in that service
 * is this process, so the named worker is made by work-runtime's worker factory and run here.
 */
package androidx.work.multiprocess

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture

class RemoteListenableDelegatingWorker(context: Context, private val parameters: WorkerParameters) :
    ListenableWorker(context, parameters) {

    private var delegate: ListenableWorker? = null

    override fun startWork(): ListenableFuture<Result> {
        val name = requireNotNull(inputData.getString(ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME))
        val worker = workerFactory.createWorkerWithDefaultFallback(applicationContext, name, parameters)
        delegate = worker
        return worker.startWork()
    }

    override fun onStopped() {
        delegate?.stop(stopReason)
    }

    companion object {
        const val ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME =
            "androidx.work.multiprocess.RemoteListenableDelegatingWorker.ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME"
    }
}
