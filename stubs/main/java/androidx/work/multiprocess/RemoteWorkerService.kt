/*
 * Stand-in for androidx.work:work-multiprocess (not served on Maven Central): the service named as
 * the host of remote workers; with the stand-in the work runs in the app's own process, so it
 * binds nothing.
 */
package androidx.work.multiprocess

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteWorkerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
