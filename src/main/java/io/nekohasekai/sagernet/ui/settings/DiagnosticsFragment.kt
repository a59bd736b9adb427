/*
 * Shows a capture screen whose controls and text always mirror the shared state of
 * DiagnosticsCapture. onViewCreated binds the view, restores the last options and wires the
 * buttons to start, stop, share and save. onStart registers the listener and repaints, and onStop
 * unregisters it. refresh enables controls and picks the status text, and during a capture it
 * starts a coroutine that redraws progress every TICK_MS. Saving copies the finished archive, on
 * the IO dispatcher, to a document the user picks.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutDiagnosticsBinding
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ktx.startFilesForResult
import io.nekohasekai.sagernet.ui.SaveDocument
import io.nekohasekai.sagernet.widget.applyListInsets
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import moe.landaro.nb4a.utils.SendLog

/**
 * Diagnostics capture screen: capture options, progress/status, stop, and save/share of the
 * resulting zip archive. The capture itself is run by [DiagnosticsCapture].
 */
class DiagnosticsFragment : Fragment(R.layout.layout_diagnostics) {

    /**
     * Set in onViewCreated and cleared in onDestroyView. Each method returns early while it is
     * null, so callbacks that arrive after the view is gone do nothing.
     */
    private var binding: LayoutDiagnosticsBinding? = null
    /**
     * The status text's default colors, kept so setStatus can restore them after the error color
     * was applied.
     */
    private var statusColors: ColorStateList? = null

    /**
     * Refreshes the progress and countdown while a capture runs. [listener] only fires on
     * capture state changes, so this drives the per-tick updates.
     */
    private var ticker: Job? = null

    /**
     * The user picks a target document, and the current archive is copied into it. The callback
     * returns without a message when no archive exists or the picker was cancelled (null uri).
     */
    private val saveArchive = registerForActivityResult(
        SaveDocument("application/zip")
    ) { uri: Uri? ->
        val captured = DiagnosticsCapture.lastFile ?: return@registerForActivityResult
        uri ?: return@registerForActivityResult
        // The application context is taken now, so the copy and the string lookups do not need the
        // fragment's context later.
        val app = requireContext().applicationContext

        // Copy on IO and post the result back on the main thread.
        runOnIoDispatcher {
            // Null on success, otherwise the readable error message; this picks which snackbar
            // text is shown.
            val failure = try {
                // If the resolver returns no stream, output!! throws, and the catch below reports
                // that as a failure.
                app.contentResolver.openOutputStream(uri).use { output ->
                    captured.inputStream().use { it.copyTo(output!!) }
                }
                null
            } catch (e: Exception) {
                Logs.w(e)
                e.getReadableMessage()
            }
            onMainDispatcher {
                safeSnackbar(
                    this@DiagnosticsFragment,
                    if (failure == null) app.getString(R.string.diagnostics_exported)
                    else app.getString(R.string.diagnostics_save_failed, captured.name, failure)
                )
            }
        }
    }

    /**
     * Repaints the screen whenever the [DiagnosticsCapture] state changes.
     */
    private val listener: () -> Unit = { refresh() }

    /**
     * Rebuilds every control from DiagnosticsCapture. It is called by the listener, by onStart and
     * when the include-logs box is toggled.
     */
    private fun refresh() {
        val binding = binding ?: return
        val capturing = DiagnosticsCapture.capturing
        binding.diagnosticsContention.isEnabled = !capturing
        binding.diagnosticsTrace.isEnabled = !capturing
        binding.diagnosticsIncludeLogs.isEnabled = !capturing
        // Hiding sensitive data only applies to logs, so this box is enabled only while logs are
        // included.
        binding.diagnosticsHideSensitive.isEnabled =
            !capturing && binding.diagnosticsIncludeLogs.isChecked
        binding.diagnosticsStart.isEnabled = !capturing
        binding.diagnosticsProgress.visibility = if (capturing) View.VISIBLE else View.INVISIBLE
        binding.diagnosticsStop.visibility = if (capturing) View.VISIBLE else View.GONE
        binding.diagnosticsStop.isEnabled = !DiagnosticsCapture.stopping
        // Share and save need an archive that still exists on disk.
        val saved = savedArchive()
        binding.diagnosticsShare.isEnabled = !capturing && saved != null
        binding.diagnosticsSave.isEnabled = !capturing && saved != null

        val error = DiagnosticsCapture.lastError
        // Priority is a running capture, then an error, then a saved archive, then empty text. For
        // example, if lastError is set and an old archive exists, the error is shown.
        when {
            capturing -> showProgress()

            error != null -> setStatus(error, isError = true)

            saved != null -> {
                setStatus(
                    getString(
                        R.string.diagnostics_saved,
                        saved.name,
                        Formatter.formatFileSize(requireContext(), saved.length()),
                    ),
                    isError = false,
                )
            }

            else -> setStatus("", isError = false)
        }

        // The null check keeps repeated refreshes during one capture from starting a second loop.
        // The job lives in the view's lifecycle scope, so it also ends with the view.
        if (capturing && ticker == null) {
            ticker = viewLifecycleOwner.lifecycleScope.launch {
                while (isActive) {
                    delay(TICK_MS)
                    showProgress()
                }
            }
        } else if (!capturing) {
            stopTicker()
        }
    }

    /**
     * Null when no archive was recorded or its file no longer exists.
     */
    private fun savedArchive(): File? = DiagnosticsCapture.lastFile?.takeIf { it.isFile }

    private fun setStatus(text: String, isError: Boolean) {
        val binding = binding ?: return
        val status = binding.diagnosticsStatus ?: return
        status.text = text
        if (isError) {
            status.setTextColor(requireContext().getColorAttr(R.attr.colorError))
        } else {
            // A null statusColors leaves the current color, which may still be the error color.
            statusColors?.let(status::setTextColor)
        }
    }

    private fun share(file: File) {
        // A content URI from FileProvider, with the read grant below, lets the receiving app open
        // the file without access to its path.
        val uri = FileProvider.getUriForFile(requireContext(), SendLog.authority(requireContext()), file)
        val intent = Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(
                Intent.EXTRA_SUBJECT, file.name.substringBeforeLast(".", file.name)
            ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Some share targets only read ClipData.
        intent.clipData = ClipData.newRawUri(file.name, uri)
        try {
            startActivity(
                Intent.createChooser(
                    intent, getString(R.string.abc_shareactionprovider_share_with)
                )
            )
        } catch (_: ActivityNotFoundException) {
            // Nothing handles the share intent - say so rather than doing nothing.
            snackbar(this, R.string.share_target_missing).show()
        }
    }

    /**
     * Draws the progress bar and the remaining time of the running capture.
     */
    private fun showProgress() {
        val binding = binding ?: return
        if (!DiagnosticsCapture.capturing) return
        // The display assumes a 30-second capture.
        val duration = 30_000L
        val elapsed = DiagnosticsCapture.elapsedMs
        // The display counts as stopping once elapsed reaches 30000 ms or a stop was requested,
        // even if capturing is still true.
        val stopping = elapsed >= duration || DiagnosticsCapture.stopping

        // Indeterminate once the time is up or a stop was requested. The mode is switched only
        // when it changes, with the indicator hidden while switching.
        val progressBar = binding.diagnosticsProgress
        if (progressBar.isIndeterminate != stopping) {
            progressBar.visibility = View.INVISIBLE
            progressBar.isIndeterminate = stopping
            progressBar.visibility = View.VISIBLE
        }

        if (stopping) {
            setStatus(getString(R.string.diagnostics_finishing), isError = false)
            return
        }

        // The product is taken before the division so integer math keeps precision. For example,
        // elapsed 7500 gives 100*7500/30000 = 25 percent.
        progressBar.setProgressCompat((100 * elapsed / duration).toInt(), false)
        // With elapsed 7500, left is 22500 ms, which clockText shows as 0:23.
        val left = duration - elapsed
        setStatus(getString(R.string.diagnostics_recording, clockText(left)), isError = false)
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    override fun onDestroyView() {
        // The ticker is cancelled before binding is cleared, so no tick runs against a dropped
        // view.
        stopTicker()
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Register first, then repaint, since the capture may have changed while not visible.
        DiagnosticsCapture.addListener(listener)
        refresh()
    }

    override fun onStop() {
        // State changes are ignored while stopped. The refresh in onStart catches up on anything
        // missed.
        DiagnosticsCapture.removeListener(listener)
        stopTicker()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = LayoutDiagnosticsBinding.bind(view)
        this.binding = binding
        view.applyListInsets()
        // Read before any setStatus call, so these are the layout's own colors.
        statusColors = binding.diagnosticsStatus.textColors

        // Restore the options of the last capture.
        val remembered = DiagnosticsCapture.options
        binding.diagnosticsContention.isChecked = remembered.contention
        binding.diagnosticsTrace.isChecked = remembered.trace
        binding.diagnosticsIncludeLogs.isChecked = remembered.includeLogs

        // Redaction of exported logs is a shared setting.
        binding.diagnosticsHideSensitive.isChecked = DataStore.logExportRedact
        binding.diagnosticsHideSensitive.setOnCheckedChangeListener { _, checked ->
            DataStore.logExportRedact = checked
        }

        // Toggling logs changes whether the hide-sensitive box is enabled, so the screen is
        // recomputed.
        binding.diagnosticsIncludeLogs.setOnCheckedChangeListener { _, _ -> refresh() }

        binding.diagnosticsStart.setOnClickListener {
            // The checked boxes are passed as the new options. The controls update only through
            // the listener once DiagnosticsCapture reports a state change.
            DiagnosticsCapture.start(
                DiagnosticsCapture.Options(
                    contention = binding.diagnosticsContention.isChecked,
                    trace = binding.diagnosticsTrace.isChecked,
                    includeLogs = binding.diagnosticsIncludeLogs.isChecked,
                )
            )
        }
        binding.diagnosticsStop.setOnClickListener { DiagnosticsCapture.stop() }
        // The file is checked again at click time, since it may have been deleted after the last
        // refresh.
        binding.diagnosticsShare.setOnClickListener { savedArchive()?.let(::share) }
        binding.diagnosticsSave.setOnClickListener {
            // The archive's own file name is offered as the default document name.
            savedArchive()?.let { startFilesForResult(saveArchive, it.name) }
        }
    }

    private companion object {
        /**
         * The refresh period of the progress display.
         */
        const val TICK_MS = 250L

        /**
         * Remaining time as m:ss, rounded up to whole seconds; negative values show as 0:00.
         */
        fun clockText(left: Long): String {
            // Adding 999 before the division rounds up. For example, 22500 gives 23 (0:23), 61000
            // gives 61 (1:01), and -5 is clamped to 0 (0:00).
            val seconds = (left.coerceAtLeast(0) + 999) / 1000
            return String.format("%d:%02d", seconds / 60, seconds % 60)
        }
    }
}
