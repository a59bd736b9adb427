/*
 * Updates the given remote routes one at a time off the main thread, showing progress in the
 * supplied dialog and marking each route as busy in the fragment's list while it is fetched.
 * Successes are counted and failures collected as "name: error" lines. After the loop the dialog
 * is closed and one summary message is shown. A reload is requested only if the active route was
 * among the successful updates.
 */
package io.nekohasekai.sagernet.ui

import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding
import io.nekohasekai.sagernet.ktx.needReload
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 逐条更新远程路由并显示进度，结束后汇总结果；当前激活的路由更新成功时触发重载。
 */
suspend fun runRemoteUpdates(
    fragment: RouteFragment,
    ids: List<Long>,
    cancelled: AtomicBoolean,
    binding: LayoutProgressListBinding,
    total: Int,
    dialog: AlertDialog,
) {
    val failures = mutableListOf<String>()
    var okCount = 0
    var shouldReload = false
    // Returning from the lambda only skips this entry, so after cancellation the remaining ids are
    // passed over without being updated.
    ids.forEachIndexed { index, id ->
        if (cancelled.get()) return@forEachIndexed
        // For the second of three routes this passes 2 and 3 to the string, while the bar below
        // gets the zero-based index 1.
        binding.progress.text = if (total <= 1) fragment.getString(R.string.route_updating)
        else fragment.getString(R.string.route_updating_n, index + 1, total)
        binding.progressLinear.setProgressCompat(index, true)
        // The id stays in updating only while its fetch runs, and each change is pushed to the
        // adapter so the row can be redrawn.
        fragment.updating.add(id)
        fragment.adapter.notifyProfileChanged(id)
        val result = withContext(Dispatchers.IO) { remoteUpdateResult(id) }
        fragment.updating.remove(id)
        fragment.adapter.notifyProfileChanged(id)
        // A null result counts as neither success nor failure, so it is missing from both totals
        // in the summary.
        val (name, err) = result ?: return@forEachIndexed
        if (err == null) {
            okCount++
            if (id == RouteManager.activeRouteId()) shouldReload = true
        } else {
            failures.add("$name: $err")
        }
    }

    dialog.dismiss()
    fragment.progressDialog = null
    // Cancellation is checked first, so a cancelled run reports its partial counts even when some
    // routes failed.
    when {
        cancelled.get() -> fragment.message(
            R.string.route_update_cancelled_title,
            fragment.getString(R.string.route_update_cancelled, okCount, total, failures.size),
        )
        failures.isEmpty() -> fragment.message(
            R.string.route_update_complete_title,
            fragment.resources.getQuantityString(R.plurals.route_update_complete, okCount, okCount),
        )
        else -> fragment.message(
            R.string.route_update_errors_title,
            fragment.getString(R.string.route_update_errors, okCount, failures.size, failures.joinToString("\n")),
        )
    }
    // The reload is requested after the summary message has been shown.
    if (shouldReload) needReload(fragment)
}
