package io.nekohasekai.sagernet

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.bg.SagerConnection

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        Thread.setDefaultUncaughtExceptionHandler(io.nekohasekai.sagernet.utils.CrashHandler.INSTANCE)
        io.nekohasekai.sagernet.database.SagerDatabase.groupDao.insertDefaultIfEmpty(getString(R.string.group_default))
    }

    companion object {
        lateinit var application: SagerNet

        /** Opens the app where it was left. */
        val configureIntent: (Context) -> PendingIntent = {
            PendingIntent.getActivity(
                it, 0,
                it.packageManager.getLaunchIntentForPackage(it.packageName)!!
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Starts the service of the current mode with the selected profile. */
        fun startService() = ContextCompat.startForegroundService(
            application, Intent(application, SagerConnection.serviceClass),
        )

        fun reloadService() = application.sendBroadcast(Intent(Action.RELOAD).setPackage(application.packageName))

        fun stopService() = application.sendBroadcast(Intent(Action.CLOSE).setPackage(application.packageName))
    }
}
