package io.nekohasekai.sagernet

import android.app.Application
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.bg.SagerConnection

class SagerNet : Application(), androidx.work.Configuration.Provider {

    /** WorkManager starts on first use with this configuration (the library's start-up provider is not merged). */
    override val workManagerConfiguration: androidx.work.Configuration
        get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        application = this
        Thread.setDefaultUncaughtExceptionHandler(io.nekohasekai.sagernet.utils.CrashHandler.INSTANCE)
        io.nekohasekai.sagernet.database.SagerDatabase.groupDao.insertDefaultIfEmpty(getString(R.string.group_default))
        io.nekohasekai.sagernet.group.SubscriptionScheduler.schedule()
        io.nekohasekai.sagernet.update.UpdateScheduler.schedule(keepExisting = true)
        io.nekohasekai.sagernet.scan.ScannerStartup.start()
    }

    companion object {
        lateinit var application: SagerNet

        /** The version name shown to the user (diagnostics, about). */
        val appVersionNameForDisplay: String get() = BuildConfig.VERSION_NAME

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

        /** Puts [text] on the clipboard; false when the system refused it. */
        fun trySetPrimaryClip(text: String): Boolean = try {
            val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
            true
        } catch (e: RuntimeException) {
            io.nekohasekai.sagernet.ktx.Logs.w(e)
            false
        }

        /** The device is a TV, driven by a remote rather than touch. */
        val isTv: Boolean
            get() = (application.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
