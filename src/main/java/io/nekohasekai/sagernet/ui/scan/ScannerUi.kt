package io.nekohasekai.sagernet.ui.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.scan.StartMode
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.scan.IpScan
import io.nekohasekai.sagernet.scan.IpScansRepo
import io.nekohasekai.sagernet.scan.ScanProfiles
import io.nekohasekai.sagernet.ui.iplist.EndpointSourceSection
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Shared helpers for the resolver scanner: launching it from the profile editor,
 * its dialogs and its status text.
 */
object ScannerUi {

    const val KEY_FIND_RESOLVERS = "findResolvers"

    // Drops repeated launches within a short window, so one tap opens one scan screen.
    private const val LAUNCH_GUARD_MS = 2000L
    private var launchingAt = 0L

    /**
     * Returns false when the last launch began under LAUNCH_GUARD_MS ago. With a launch at 10000
     * ms, a tap at 11500 is dropped and a tap at 12000 is allowed, since the gap of 2000 is not
     * below the limit.
     */
    private fun beginLaunch(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (launchingAt != 0L && now - launchingAt < LAUNCH_GUARD_MS) return false
        launchingAt = now
        return true
    }

    internal fun launchDone() {
        launchingAt = 0L
    }

    /**
     * An empty error means success with a stored scanId. Otherwise scanId is -1.
     */
    class Prepared(val scanId: Long, val error: String)

    // Opens the resolver scan of a saved profile, creating the scan on first use.
    @JvmStatic
    fun findResolvers(ctx: Context, profileId: Long) {
        if (!beginLaunch()) return
        // Opened from the editor of this same profile.
        val draftEndpoint = ctx is ProfileSettingsActivity<*> && DataStore.editingId == profileId
        val job: suspend CoroutineScope.() -> Unit = {
            var started = false
            try {
                // Repository reads and writes run off the main thread.
                val prepared = withContext(Dispatchers.IO) {
                    prepareResolverScan(ctx, profileId)
                }
                if (prepared.error.isNotEmpty()) {
                    launchDone()
                    notice(ctx, ctx.getString(R.string.scan_resolver_title), prepared.error)
                } else {
                    // Once the activity is opened the launch guard stays set.
                    val intent = ResolverScanActivity.intent(ctx, prepared.scanId, draftEndpoint)
                    // Starting an activity from a non-activity context needs a new task.
                    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                    started = true
                }
            } finally {
                // Reached on error, on a failed prepare and on cancellation. Clearing the guard
                // lets the next tap through at once instead of after the guard window.
                if (!started) launchDone()
            }
        }
        /**
         * The lifecycle scope drops the job when the activity is destroyed. Other contexts run it
         * on the main dispatcher.
         */
        if (ctx is LifecycleOwner) ctx.lifecycleScope.launch(block = job)
        else io.nekohasekai.sagernet.ktx.runOnMainDispatcher(job)
    }

    // Only a saved DNS-tunnel profile can be scanned.
    fun prepareResolverScan(ctx: Context, resolverProfileId: Long): Prepared {
        // Ids of zero or less are treated as unsaved without a lookup.
        val proxy = if (resolverProfileId > 0) ProfileManager.getProfile(resolverProfileId) else null
        if (proxy == null || !ScanProfiles.isDnsTunnelBase(proxy.outbound)) {
            return Prepared(-1, ctx.getString(R.string.scan_resolver_needs_saved))
        }
        val name = ctx.getString(R.string.scan_resolver_name, proxy.outbound.name).trim()
        // The newest resolver scan of this profile is reused rather than creating another.
        val existing = IpScansRepo.newestResolverScan(resolverProfileId)
        if (existing == null) {
            val scan = IpScansRepo.newIpScan(IpScan.Kind.Resolver).apply {
                this.name = name
                this.config.resolverProfileId = resolverProfileId
            }
            // Hand out only ids that were stored.
            if (!IpScansRepo.addIpScan(scan)) {
                return Prepared(-1, ctx.getString(R.string.scan_store_failed))
            }
            return Prepared(scan.id, "")
        }
        // Keep the scan and its result list named after the profile.
        val result = existing.resultListId.takeIf { it >= 0 }?.let(IpListsRepo::getIpListHeader)
        if (existing.name != name || (result != null && result.name != IpScansRepo.resultListName(name))) {
            IpScansRepo.renameScan(existing.id, name)
        }
        return Prepared(existing.id, "")
    }

    // Result lists offered by a scan to the editor of its resolver profile, keyed by profile id;
    // each is taken once.
    private val offeredLists = HashMap<Long, Long>()

    /**
     * A second offer for the same profile replaces the first.
     */
    internal fun offerResolverList(profileId: Long, listId: Long) {
        offeredLists[profileId] = listId
    }

    /**
     * Removing the entry makes each offer one-shot. It returns -1 when nothing was offered or the
     * list was already taken.
     */
    @JvmStatic
    fun takeResolverList(profileId: Long): Long = offeredLists.remove(profileId) ?: -1L

    // ---- the handoff out of the editor ----

    // The endpoint JSON being edited, else the given one, else an empty object.
    private fun draftEndpointJson(form: String?): String =
        try {
            // If reading the pending JSON throws, the error is logged and the form value is used
            // instead.
            EndpointSourceSection.pendingJson() ?: form
        } catch (e: Exception) {
            Logs.w(e)
            form
        } ?: "{}"

    fun findWarpEndpoint(
        activity: ProfileSettingsActivity<*>,
        launcher: ActivityResultLauncher<WarpFinderActivity.Request>,
        outbound: () -> Outbound,
    ) {
        if (!beginLaunch()) return
        try {
            // Built from the form's current outbound, not from the stored row.
            val entity = ProxyEntity(id = DataStore.editingId, groupId = DataStore.editingGroup)
                .putOutbound(outbound())
            // An editingId of 0 means a new profile, which has no saved endpoint JSON to fall back
            // on.
            val saved = if (DataStore.editingId != 0L) activity.proxyEntity?.endpointJson else null
            entity.endpointJson = draftEndpointJson(saved)
            launcher.launch(WarpFinderActivity.Request(DataStore.editingId, entity))
        } catch (e: Exception) {
            Logs.w(e)
            // Only a failed hand-off clears the guard. After a successful launch it stays set.
            launchDone()
        }
    }

    // ---- shared confirmation ----

    // A yes/no question; cancelling the dialog counts as no.
    suspend fun ask(ctx: Context, title: CharSequence, message: CharSequence): Boolean =
        suspendCancellableCoroutine { cont ->
            val dialog = MaterialAlertDialogBuilder(ctx).run {
                setTitle(title)
                setMessage(message)
                setPositiveButton(R.string.yes) { _, _ ->
                    // Confirming and being cancelled can land on the same tick; a
                    // continuation must not be resumed twice.
                    if (cont.isActive) cont.resume(true)
                }
                setNegativeButton(R.string.no) { _, _ ->
                    if (cont.isActive) cont.resume(false)
                }
                setOnCancelListener {
                    if (cont.isActive) cont.resume(false)
                }
                show()
            }
            // The dialog is the one shown above, so a cancelled caller leaves no question on
            // screen. A later button press finds the continuation inactive.
            cont.invokeOnCancellation {
                // Close the dialog on the main thread when the caller goes away.
                runOnMainDispatcher { dialog.dismiss() }
            }
        }

    // The editor's find-resolvers entry, usable only once the profile is saved.
    fun bindFindResolvers(activity: ProfileSettingsActivity<*>, fragment: PreferenceFragmentCompat) {
        val pref = fragment.findPreference<Preference>(KEY_FIND_RESOLVERS) ?: return
        // Only ids above zero are saved profiles.
        val saved = DataStore.editingId > 0
        pref.isEnabled = saved
        pref.setSummary(if (saved) R.string.scan_resolver_find_sum else R.string.scan_resolver_find_unsaved)
        pref.setOnPreferenceClickListener { _ ->
            findResolvers(activity, DataStore.editingId)
            true
        }
    }

    // Before starting over, asks whether to drop unfinished progress or earlier results.
    suspend fun confirmStartOver(ctx: Context, scan: IpScan): Boolean {
        // Unfinished progress always asks. Otherwise it asks only when earlier results exist, and
        // with zero results the scan starts over at once.
        val message = if (isResumable(scan)) {
            ctx.getString(R.string.scan_confirm_discard_progress)
        } else {
            // The entry count is read off the main thread.
            val results = withContext(Dispatchers.IO) { resultCount(scan) }
            if (results <= 0) return true
            ctx.resources.getQuantityString(R.plurals.scan_confirm_keep_results, results, results)
        }
        return ask(ctx, ctx.getString(R.string.scan_resolver_title), message)
    }

    // Progress of a scan, either from the running service or from the stored row.
    class Live(
        val running: Boolean = false,
        val stopping: Boolean = false,
        val stage: String = "",
        val tested: Long = 0,
        val total: Long = 0,
        val found: Int = 0,
        val removed: Int = 0,
        val error: String = "",
        // Log lines of a running scan; empty otherwise.
        val log: List<String> = emptyList(),
    )

    fun rowState(scan: IpScan) = Live(
        tested = scan.activeCursor,
        total = scan.activeTotal,
        found = scan.found,
        removed = scan.removed,
        error = scan.lastError,
    )

    /**
     * The stored row is used when there is no service state or the service is not running.
     */
    fun live(scan: IpScan, state: ScanClient.RunState?): Live =
        if (state != null && state.running) {
            Live(true, state.stopping, state.stage, state.tested, state.total, state.found, state.removed, state.error, state.log)
        } else {
            rowState(scan)
        }

    class StatusLine(
        val text: String,
        val error: Boolean,
    )

    // One status line for a scan. A finished scan reads "Completed" and never shows
    // a leftover progress count; a running one can show its stage and how far it is.
    // An idle scan shows only its state and any error.
    fun statusLine(ctx: Context, scan: IpScan, live: Live, showStage: Boolean): StatusLine {
        val parts = ArrayList<String>()
        if (live.running) {
            parts += ctx.getString(if (live.stopping) R.string.scan_status_pausing else R.string.scan_status_running)
            if (showStage && !live.stopping && live.stage.isNotEmpty()) parts += live.stage
        } else {
            when (scan.status) {
                IpScan.Status.Idle -> {
                    parts += ctx.getString(R.string.scan_status_idle)
                    val hasError = live.error.isNotEmpty()
                    if (hasError) parts += live.error
                    // Idle returns early, so its counts and progress are never shown.
                    return StatusLine(parts.joinToString(" · "), error = hasError)
                }
                IpScan.Status.Completed -> parts += ctx.getString(R.string.scan_status_completed)
                // A resumable holding state rather than a finished outcome.
                IpScan.Status.Running, IpScan.Status.Paused -> parts += ctx.getString(R.string.scan_status_paused)
                IpScan.Status.Failed -> parts += ctx.getString(R.string.scan_status_failed)
            }
        }
        /**
         * A completed scan hides its progress count but always shows its found count, even when
         * that count is zero.
         */
        val completed = !live.running && scan.status == IpScan.Status.Completed
        if (live.total > 0 && !completed) {
            // Whole percent taken from permille. For example, 250 of 1000 gives 250 permille,
            // which is 25%.
            val pct = permille(live.tested, live.total) / 10
            parts += ctx.getString(R.string.scan_progress_count, live.tested.toString(), live.total.toString(), pct)
        }
        if (live.found > 0 || completed) {
            parts += ctx.resources.getQuantityString(R.plurals.scan_found, live.found, live.found)
        }
        if (live.removed > 0) {
            parts += ctx.resources.getQuantityString(R.plurals.scan_removed, live.removed, live.removed)
        }
        val hasError = live.error.isNotEmpty()
        if (hasError) parts += live.error
        return StatusLine(parts.joinToString(" · "), error = hasError)
    }

    fun resultCount(scan: IpScan): Int {
        val id = scan.resultListId
        return if (id < 0) 0 else IpListsRepo.entryCount(id)
    }

    /**
     * Clamped to 0..1000, so a tested count above total shows 1000. For example, 3 of 7 gives 428,
     * and a total of zero or less gives 0.
     */
    fun permille(tested: Long, total: Long): Int =
        if (total <= 0) 0 else ((tested.toDouble() * 1000) / total).toInt().coerceIn(0, 1000)

    suspend fun startScan(ctx: Context, scanId: Long, mode: StartMode): Boolean {
        val title = ctx.getString(R.string.scan_resolver_title)
        // If the scan's targets changed, the user must agree before it restarts from the initial
        // pass. Declining returns false without a notice.
        var result = ScanClient.start(scanId, mode)
        if (result.targetsChanged) {
            val ok = ask(ctx, title, ctx.getString(R.string.scan_confirm_targets_changed))
            if (!ok) return false
            result = ScanClient.start(scanId, StartMode.FromInitial)
        }
        if (!result.ok) {
            // An empty error falls back to the generic start-failure text.
            notice(ctx, title, result.error.ifEmpty { ctx.getString(R.string.scan_start_failed) })
            return false
        }
        return true
    }

    // A scan can be continued when a rescan pass has positions left, or when its
    // first pass can resume.
    fun isResumable(scan: IpScan): Boolean =
        (scan.mode == IpScan.Mode.RescanResult && scan.rescanSnapshotListId >= 0 &&
            scan.rescanTotal != 0L && scan.rescanCursor.toULong() < scan.rescanTotal.toULong()) ||
            scan.canResumeInitial()

    fun notice(ctx: Context, title: CharSequence, message: CharSequence) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

}
