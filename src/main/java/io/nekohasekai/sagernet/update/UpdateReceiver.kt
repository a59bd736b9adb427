package io.nekohasekai.sagernet.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import java.io.File
import java.security.MessageDigest
import okhttp3.Request

/**
 * Handles the update notification's actions (install, skip) and the installer's status
 * broadcast ([UpdateInstaller.ACTION_STATUS]).
 */
class UpdateReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_INSTALL = "io.nekohasekai.sagernet.update.INSTALL"
        const val ACTION_SKIP = "io.nekohasekai.sagernet.update.SKIP"
        const val EXTRA_URL = "url"
        const val EXTRA_VERSION_CODE = "versionCode"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            UpdateInstaller.ACTION_STATUS -> onStatus(context, intent)
            ACTION_SKIP -> {
                DataStore.updateSkippedVersionCode = intent.getLongExtra(EXTRA_VERSION_CODE, 0L)
                UpdateNotifications.cancel(context)
            }
            ACTION_INSTALL -> {
                val url = intent.getStringExtra(EXTRA_URL) ?: return
                UpdateNotifications.cancel(context)
                val pending = goAsync()
                val app = context.applicationContext
                runOnIoDispatcher {
                    try {
                        val apk = File(app.cacheDir, "update.apk")
                        UpdateChecker.client.newCall(Request.Builder().url(url).build()).execute().use {
                            if (!it.isSuccessful) error("HTTP ${it.code}")
                            apk.outputStream().use { out -> it.body.byteStream().copyTo(out) }
                        }
                        verify(app, apk)
                        UpdateInstaller.INSTANCE.install(app, apk)
                    } catch (e: Exception) {
                        Logs.w(e)
                        UpdateNotifications.result(app, app.getString(R.string.update_failed, e.readableMessage))
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    private fun onStatus(context: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> UpdateNotifications.result(context, context.getString(R.string.update_installed))
            else -> UpdateNotifications.result(
                context,
                context.getString(
                    R.string.update_failed,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty(),
                ),
            )
        }
    }

    /** The package must be this app, newer than the installed one, and signed by the release key. */
    private fun verify(context: Context, apk: File) {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val archive: PackageInfo = pm.getPackageArchiveInfo(apk.path, flags) ?: error("not a package")
        if (archive.packageName != context.packageName) error("wrong package ${archive.packageName}")
        val installed = pm.getPackageInfo(context.packageName, 0)
        if (PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(installed)) {
            error("not newer")
        }
        @Suppress("DEPRECATION")
        val signers = if (Build.VERSION.SDK_INT >= 28) {
            archive.signingInfo?.apkContentsSigners
        } else {
            archive.signatures
        }
        val digests = signers.orEmpty().map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }
        if (digests.isEmpty() || digests.any { !it.equals(BuildConfig.UPDATE_SIGNER_SHA256, true) }) {
            error("signature mismatch")
        }
    }
}
