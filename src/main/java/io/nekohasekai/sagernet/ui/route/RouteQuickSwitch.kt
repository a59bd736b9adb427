/*
 * Shows a single-choice dialog of usable route profiles and switches the stored route, or toggles
 * the WARP exit from the same dialog. Profile data is read on the IO dispatcher, and the dialog is
 * built on the fragment's lifecycle scope. A pick goes through switchTo, which saves the id and
 * reloads a running service unless a group keeps the running route. switchedMessage then turns the
 * returned group name into an extra snackbar line.
 */
package io.nekohasekai.sagernet.ui.route

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.outbound.config.ExitThrough
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.settings.WarpSettingsFragment
import io.nekohasekai.sagernet.ui.warp.WarpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quick route profile switcher.
 *
 * Selecting a profile stores it as [DataStore.currentRouteId] and, when the service is running,
 * reloads it with [SagerNet.reloadService] unless a group keeps its own route.
 */
object RouteQuickSwitch {

    /**
     * Toggles the WARP exit, reloads the service when it is running and reports the result
     * in a snackbar.
     */
    fun setWarpEnabled(fragment: Fragment, enabled: Boolean) {
        if (enabled) {
            DataStore.exitThrough = ExitThrough.WARP
        } else if (DataStore.isWarpExit) {
            DataStore.exitThrough = ExitThrough.SERVER
        }
        // The reload runs before any snackbar and does not depend on whether WARP data has been
        // generated.
        if (DataStore.serviceState.started) {
            SagerNet.reloadService()
        }
        val activity = fragment.activity as? MainActivity
        // Enabling without generated WARP data shows a hint instead of the enabled message. The
        // hint gets a settings action only when the host activity is a MainActivity.
        if (enabled && !WarpClient.isGenerated()) {
            val hint = fragment.getString(R.string.warp_not_generated)
            val bar = snackbar(fragment, hint)
            if (activity != null) {
                bar.setAction(R.string.settings) {
                    activity.openSettingsScreen(
                        WarpSettingsFragment::class.java.name,
                        activity.getString(R.string.exit_through),
                    )
                }
            }
            bar.show()
            return
        }
        snackbar(
            fragment,
            fragment.getString(if (enabled) R.string.warp_enabled else R.string.warp_disabled),
        ).show()
    }

    fun show(fragment: Fragment, onSwitched: ((RouteProfile) -> Unit)? = null) {
        fragment.lifecycleScope.launch {
            val (profiles, currentId, warpEnabled) = withContext(Dispatchers.IO) {
                Triple(
                    RouteManager.usable(),
                    RouteManager.current().id,
                    DataStore.isWarpExit,
                )
            }
            // If the fragment lost its context while the IO read ran, no dialog is shown.
            val ctx = fragment.context ?: return@launch
            // Blank profile names fall back to the id followed by "#", so profile 7 shows as "7#".
            val labels = profiles.map { p ->
                p.name.ifBlank { "${p.id}#" }
            }.toTypedArray()

            // If the current id is not among the usable profiles, indexOfFirst gives -1 and no
            // item starts checked.
            val builder = MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.route_profile_quick_switch)
                .setSingleChoiceItems(
                    labels,
                    profiles.indexOfFirst { it.id == currentId },
                ) { dialog, which ->
                    dialog.dismiss()
                    val selected = profiles[which]
                    // Picking the profile that is already current only closes the dialog: nothing
                    // is written or reloaded, and no callback runs.
                    if (selected.id == currentId) return@setSingleChoiceItems
                    fragment.lifecycleScope.launch {
                        val running = switchTo(selected.id)
                        snackbar(fragment, switchedMessage(fragment, labels[which], running)).show()
                        onSwitched?.invoke(selected)
                    }
                }

            // The label and the new state come from the WARP value read when the dialog opened,
            // and the click passes its negation.
            builder.setNeutralButton(
                if (warpEnabled) R.string.warp_disable else R.string.warp_enable,
            ) { _, _ ->
                setWarpEnabled(fragment, !warpEnabled)
            }

            builder.setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * @return display name of the group that keeps the running route, otherwise null.
     */
    suspend fun switchTo(profileId: Long): String? =
        withContext(Dispatchers.IO) {
            DataStore.currentRouteId = profileId
            // The id is saved even when the service is stopped. In that case null is returned, so
            // the message gets no group line.
            if (!DataStore.serviceState.started) return@withContext null

            val keptGroup = RouteManager.groupKeepingRunningRoute()
            // When a group keeps the running route, the service is not reloaded and the group's
            // display name is returned instead.
            if (keptGroup != null) {
                return@withContext keptGroup.displayName()
            }

            SagerNet.reloadService()
            null
        }

    fun switchedMessage(fragment: Fragment, name: CharSequence, keptGroup: String?): String {
        var text = fragment.getString(R.string.route_switched, name)
        if (keptGroup != null) {
            // The group note goes on its own line below the switched message.
            text += "\n" + fragment.getString(R.string.route_group_keeps_own, keptGroup)
        }
        return text
    }

}
