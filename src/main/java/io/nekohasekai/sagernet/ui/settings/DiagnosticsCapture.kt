package io.nekohasekai.sagernet.ui.settings

import android.os.Build
import android.os.SystemClock
import android.text.format.Formatter
import android.widget.Toast

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RouteDnsSettings
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.JsonWriter
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.update.UpdateChecker

import moe.landaro.nb4a.utils.LogExport

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Drives the on-demand diagnostic profile capture. The core writes the capture into a single
 * zip; we add client-side attachments to it and expose progress/completion as observable state
 * for listeners.
 */
object DiagnosticsCapture {

    /** Capture window length passed to the core. */
    const val CAPTURE_MS = 30_000

    /**
     * Content type of the archives in SHARE_DIR.
     */
    const val MIME = "application/zip"

    /** Subdirectory of cacheDir holding finished captures. */
    const val SHARE_DIR = "diagnostics"

    /** Scratch subdirectory of cacheDir for the client-side attachments of one capture. */
    private const val WORK_DIR = "diagnostics-attachments"

    /** Stale captures older than this are pruned the next time one is produced. */
    private const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

    /**
     * Set by start(), and cleared by complete() on the main dispatcher.
     */
    var capturing = false
        private set

    /** Set while a stop request is pending for the running capture. */
    var stopping = false
        private set

    /** Timestamped name so successive captures don't overwrite each other. */
    private fun archiveFile(dir: File): File {
        // Locale.US keeps the digits ASCII whatever the device locale. Names resolve to one-second
        // precision.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        var target = File(dir, "throne-profile-$stamp.zip")
        // The first collision within the same second gets the suffix "-2", the next "-3", and so
        // on.
        var index = 2
        while (target.exists()) {
            target = File(dir, "throne-profile-$stamp-$index.zip")
            index++
        }
        return target
    }

    /** The package built by the most recent successful capture. */
    var lastFile: File? = null
        private set
    /**
     * The readable message of the most recent failed capture. It is cleared by start() and by a
     * successful capture.
     */
    var lastError: String? = null
        private set

    /** The options of the most recent [start]. */
    var options: Options = Options()
        private set

    /**
     * What to profile and which local attachments to include. [contention] and [trace] are
     * passed to the core's captureDiagnostics; [includeLogs] adds the exported app log as
     * throne.log.
     */
    data class Options(
        val contention: Boolean = false,
        val trace: Boolean = false,
        val includeLogs: Boolean = false,
    )

    /** Incremented per capture so a pending stop loop only acts on the capture it was issued for. */
    private var generation = 0
    /**
     * This uses elapsedRealtime, so elapsedMs is unaffected by wall-clock changes.
     */
    private var startedAt = 0L

    private val listeners = LinkedHashSet<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** Elapsed time of the capture in progress, or 0 when idle. */
    val elapsedMs: Long
        get() = if (capturing) SystemClock.elapsedRealtime() - startedAt else 0

    /**
     * Builds and returns the performance-data package for [options]: prunes stale captures,
     * writes client.json (and the app log if requested) into the work dir, and has the core
     * write the archive including those files. Throws a readable [IllegalStateException] on
     * failure so callers can surface it.
     */
    private suspend fun capture(options: Options): File {
        val shareDir = File(app.cacheDir, SHARE_DIR).apply { mkdirs() }
        val now = System.currentTimeMillis()
        shareDir.listFiles()
            ?.forEach { if (now - it.lastModified() > MAX_AGE_MS) it.delete() }

        // The work dir is freed whether this succeeds or throws.
        val workDir = File(app.cacheDir, WORK_DIR).apply {
            // This clears leftovers from an earlier capture that ended before its cleanup ran, so
            // only this capture's attachments are passed to the core.
            deleteRecursively()
            mkdirs()
        }
        return try {
            // Paths of the client-side attachments handed to the core, client.json first.
            val clientFiles = ArrayList<String>()
            val clientJson = File(workDir, "client.json")
            clientJson.writeText(buildClientMetadata())
            clientFiles.add(clientJson.path)
            if (options.includeLogs) {
                // Move the exported log into the work dir; copy+delete is the fallback when a
                // rename isn't possible. A failed export only gets logged, the package is still
                // built without it.
                try {
                    val logExport = LogExport.build(app, DataStore.logExportRedact, false)
                    val throneLog = File(workDir, "throne.log")
                    // renameTo returns false instead of throwing, for example across filesystems.
                    // The copy then overwrites any earlier throne.log, and the source is removed.
                    if (!logExport.renameTo(throneLog)) {
                        logExport.copyTo(throneLog, overwrite = true)
                        logExport.delete()
                    }
                    clientFiles.add(throneLog.path)
                } catch (e: Exception) {
                    Logs.w(e)
                }
            }

            val archive = archiveFile(shareDir)

            val activeError = try {
                CoreServiceClient.call {
                    it.captureDiagnostics(
                        CAPTURE_MS,
                        options.contention,
                        options.trace,
                        clientFiles.toTypedArray(),
                        archive.path,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not turned into the "core
                // unreachable" message.
                throw e
            } catch (e: Exception) {
                // Log the detail but show a clean, consistent message.
                Logs.w(e)
                throw IllegalStateException(
                    app.getString(R.string.diagnostics_core_unreachable),
                )
            }
            // A non-empty message from the core means the capture failed.
            if (!activeError.isNullOrEmpty()) {
                throw IllegalStateException(app.getString(R.string.diagnostics_core_failed, activeError))
            }
            // A capture can return no error and still leave no archive or an empty one. A
            // zero-length file is deleted so it is never offered as a result.
            if (!archive.isFile || archive.length() == 0L) {
                archive.delete()
                throw IllegalStateException(app.getString(R.string.diagnostics_empty))
            }
            archive
        } finally {
            workDir.deleteRecursively()
        }
    }

    /** Metadata packed as client.json: app build, device, and the service and routing settings
     *  relevant to diagnostics. */
    private fun buildClientMetadata(): String {
        val configurationStore = DataStore.configurationStore
        val serviceState = DataStore.serviceState
        val runningProfileType = if (serviceState.started) {
            // A lookup failure or a missing profile yields null, which is written as "" in
            // client.json.
            runCatching { ProfileManager.getProfile(DataStore.currentProfile)?.type }.getOrNull()
        } else {
            null
        }
        // Falls back to the global route DNS when the current one can't be resolved.
        val (routeDns, customDns) = runCatching { RouteDnsSettings.current() }
            .getOrElse { RouteDnsSettings.global() to false }
        return JsonWriter.writeIndented(
            jsonObjectOf(
                "throne_version" to SagerNet.appVersionNameForDisplay,
                "version_code" to 114999,
                "build_type" to "release",
                "core_ref" to "46b2645b5d41a4c2be9217aff37549b528c98a13",
                "os" to "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
                "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
                "cpu_abi" to (UpdateChecker.installedAbi(app) ?: "unknown"),
                "supported_abis" to JsonValues.stringArray(Build.SUPPORTED_ABIS.toList()),
                "service_state" to serviceState.name.lowercase(),
                "proxy_running" to serviceState.started,
                "running_profile_type" to (runningProfileType ?: ""),
                // Whether traffic goes through the system VPN interface.
                "tun" to (DataStore.serviceMode == "vpn"),
                "enable_stats" to SettingsRegistry.ENABLE_STATS.read(configurationStore),
                "resolve_domain_strategy" to SettingsRegistry.DOMAIN_STRATEGY.read(configurationStore),
                "fake_dns" to routeDns.fakeDns,
                "route_custom_dns" to customDns,
                "enable_tun_routing" to SettingsRegistry.ENABLE_TUN_ROUTING.read(configurationStore),
            ),
        )
    }

    /**
     * Start a capture of [options] if one isn't already running. Runs the work on an IO
     * dispatcher and marshals completion back to the main thread, then notifies listeners.
     */
    fun start(options: Options) {
        // A second start while running is ignored. Its options are not stored.
        if (capturing) return
        this.options = options
        // This invalidates stop loops issued for the previous capture.
        generation++
        capturing = true
        stopping = false
        lastError = null
        startedAt = SystemClock.elapsedRealtime()
        notifyChanged()
        runOnIoDispatcher {
            // Every failure of capture, including the readable IllegalStateExceptions, ends up in
            // the Result handed to complete().
            val result = runCatching { capture(options) }
            onMainDispatcher {
                complete(result)
            }
        }
    }

    /** Records the capture outcome; the outcome is toasted only when no listener is attached
     *  to render it. */
    private fun complete(result: Result<File>) {
        // Clearing stopping here ends any pending stop loop on its next check.
        capturing = false
        stopping = false
        val message = result.fold(
            onSuccess = { file ->
                lastFile = file
                lastError = null
                Logs.i("diagnostics: performance profile saved to ${file.path}")
                app.getString(
                    R.string.diagnostics_notice_saved,
                    Formatter.formatFileSize(app, file.length()),
                )
            },
            onFailure = { e ->
                val readable = e.getReadableMessage()
                lastError = readable
                Logs.w("diagnostics: performance profile failed: $readable")
                readable
            },
        )
        // This is read before notifying, because listeners may add or remove themselves during
        // dispatch. The toast decision reflects who was observing when the outcome arrived.
        val nothingObserving = listeners.isEmpty()
        notifyChanged()
        if (nothingObserving) Toast.makeText(app, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Ask the core to stop the running capture. The request is resent every [STOP_RESEND_MS]
     * for as long as the same capture is still running and stopping. If the core can't be
     * reached, the stop request is dropped and the capture goes on.
     */
    fun stop() {
        if (!capturing || stopping) return
        stopping = true
        notifyChanged()
        val myGen = generation
        runOnIoDispatcher {
            var failure: Exception? = null
            // The state is read on the main dispatcher, where start() and complete() change it.
            // The loop stops once the capture completes, a new stop is no longer pending, or a
            // newer capture has begun (generation differs). This keeps a leftover loop from
            // stopping a later capture.
            while (onMainDispatcher { capturing && stopping && generation == myGen }) {
                try {
                    CoreServiceClient.call { it.stopDiagnostics() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failure = e
                    break
                }
                // The resend interval is 300 ms, so a 30,000 ms capture gets at most about 100
                // resends.
                delay(STOP_RESEND_MS)
            }
            if (failure != null) {
                Logs.w(failure)
                onMainDispatcher {
                    // The capture may already have completed, or a new one started, while the stop
                    // call was failing. Only the same running capture gets its stopping flag
                    // cleared.
                    if (capturing && generation == myGen) {
                        stopping = false
                        notifyChanged()
                    }
                }
            }
        }
    }

    private const val STOP_RESEND_MS = 300L

    private fun notifyChanged() {
        // Iterate a copy: a listener may remove itself while we're dispatching.
        listeners.toList().forEach { it() }
    }
}
