/*
 * Builds the popup menus for one row of the profile list and carries out the chosen action on that
 * profile. The activity result launchers are created as fields, so they are registered while the
 * host fragment is being constructed; the handlers launch them later. Database and network work
 * runs inside host.launchIo, and any feedback goes back through host.onUi. Exporting a config to a
 * file takes two steps: saveToFile stores the JSON in DataStore.serverConfig and opens the save
 * picker, and the exportConfig callback then writes that stored value to the chosen URI.
 */
package io.nekohasekai.sagernet.ui.profiles

import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.activity.result.contract.ActivityResultContracts
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.group.SubscriptionClient
import io.nekohasekai.sagernet.ktx.confirmAction
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ktx.showAllowingStateLoss
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ktx.startFilesForResult
import io.nekohasekai.sagernet.scan.ScanProfiles
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.SaveDocument
import io.nekohasekai.sagernet.ui.profile.ProfileConfigExport
import io.nekohasekai.sagernet.ui.profile.profileSettingsIntent
import io.nekohasekai.sagernet.ui.scan.ScanClient
import io.nekohasekai.sagernet.ui.scan.WarpFinderActivity
import io.nekohasekai.sagernet.ui.test.ServiceCheckDialog
import io.nekohasekai.sagernet.widget.QRCodeDialog

/**
 * Per-profile actions menu plus the share and config-export flows of [ConfigurationFragment].
 * The activity result launchers it needs are registered on the host fragment when it is constructed.
 */
class ProfileItemMenu(private val host: ConfigurationFragment) {

    /**
     * Writes whatever DataStore.serverConfig holds when the picker returns, so saveToFile must
     * store the JSON before it launches this; a null URI writes nothing.
     */
    private val exportConfig =
        host.registerForActivityResult(SaveDocument("application/json")) { uri ->
            if (uri != null) {
                // The content resolver is taken in the result callback, before the IO coroutine
                // starts, so the background work does not have to reach the fragment's context.
                val context = host.requireContext().contentResolver
                host.launchIo {
                    try {
                        // If openOutputStream returns null, the !! throws, and the catch below
                        // turns that into a logged warning and a snackbar.
                        context.openOutputStream(uri)!!
                            .bufferedWriter()
                            .use { it.write(DataStore.serverConfig) }
                        host.onUi {
                            snackbar(it, R.string.action_export_msg).show()
                        }
                    } catch (e: Exception) {
                        Logs.w(e)
                        host.onUi {
                            snackbar(it, getReadableMessage(e)).show()
                        }
                    }
                }
            }
        }
    /**
     * Only the boolean extra restartNeeded is read from the editor's result; a missing intent or a
     * false value leaves the list alone.
     */
    private val editor =
        host.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (data != null && data.getBooleanExtra("restartNeeded", false)) {
                host.needReload()
            }
        }
    /**
     * A null choice does nothing; otherwise applyWarpEndpoint returns an error string, where empty
     * means success and anything else is shown as a snackbar.
     */
    internal val warpFinder = host.registerForActivityResult(WarpFinderActivity.Contract()) { choice ->
        if (choice != null) {
            host.launchIo {
                val error = ScanClient.applyWarpEndpoint(
                    choice.profileId,
                    choice.entry,
                    choice.junk,
                    choice.http2
                )
                if (error.isNotEmpty()) {
                    host.onUi { snackbar(it, error).show() }
                }
            }
        }
    }

    /**
     * Returns silently when the fragment has no context; a null group is treated as not being a
     * subscription when the editor intent is built.
     */
    fun edit(entity: ProxyEntity, group: ProxyGroup?) {
        val context = host.context ?: return
        val activity = context
        val intent = profileSettingsIntent(
            entity,
            activity,
            group != null && group.isSubscription
        )
        // A type with no editor says so instead.
        if (intent == null) {
            snackbar(host, R.string.profile_no_editor).show()
            return
        }
        editor.launch(intent)
    }

    /**
     * Does nothing in selection mode. Chain profiles lose both the QR and clipboard groups, while
     * a profile with an empty exportLink loses only the standard entries inside those submenus and
     * keeps the universal ones.
     */
    fun showShare(anchorView: View, entity: ProxyEntity) {
        if (host.select) {
            return
        }
        val popupMenu = PopupMenu(anchorView.context, anchorView)
        val menu = popupMenu.menu
        popupMenu.menuInflater.inflate(R.menu.profile_share_menu, menu)
        if (entity.isChain) {
            menu.removeItem(R.id.action_group_qr)
            menu.removeItem(R.id.action_group_clipboard)
        } else if (entity.exportLink().isEmpty()) {
            menu.findItem(R.id.action_group_qr).subMenu?.removeItem(R.id.action_standard_qr)
            menu.findItem(R.id.action_group_clipboard).subMenu?.removeItem(R.id.action_standard_clipboard)
        }
        // Any exception from building a link or starting an export is logged and shown as a
        // snackbar, and the click still counts as handled; unknown item ids return false.
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            try {
                when (item.itemId) {
                    R.id.action_standard_qr -> showCode(entity.exportLink(), entity.displayName())
                    R.id.action_standard_clipboard -> copy(entity.exportLink())
                    R.id.action_universal_qr -> showCode(entity.exportJsonLink(), entity.displayName())
                    R.id.action_universal_clipboard -> copy(entity.exportJsonLink())
                    R.id.action_config_export_clipboard -> exportConfiguration(entity, false)
                    R.id.action_config_export_file -> exportConfiguration(entity, true)
                    else -> return@OnMenuItemClickListener false
                }
            } catch (e: Exception) {
                Logs.w(e)
                snackbar(host, getReadableMessage(e)).show()
            }
            true
        })
        popupMenu.show()
    }

    private fun showCode(link: String, title: String) {
        showAllowingStateLoss(QRCodeDialog(link, title), host.parentFragmentManager)
    }

    private fun copy(link: String) {
        // trySetPrimaryClip reports success as a boolean, which picks the message shown.
        val copied = SagerNet.trySetPrimaryClip(link)
        snackbar(
            host,
            if (copied) R.string.action_export_msg else R.string.action_export_err
        ).show()
    }

    private fun exportConfiguration(entity: ProxyEntity, toFile: Boolean) {
        val exportedProfile = entity.copy()
        host.launchIo {
            // export yields a pair whose first element is the JSON and whose second is the
            // suggested file name; on failure the error is shown and the coroutine ends without
            // copying or saving.
            val result = try {
                ProfileConfigExport.export(exportedProfile)
            } catch (e: Exception) {
                Logs.w(e)
                host.onUi { snackbar(it, getReadableMessage(e)).show() }
                return@launchIo
            }
            val json = result.first
            val fileName = result.second
            if (toFile) {
                saveToFile(json, fileName)
            } else {
                host.onUi { fragment ->
                    val copied = SagerNet.trySetPrimaryClip(json)
                    if (copied) {
                        snackbar(fragment, R.string.action_export_msg).show()
                    } else {
                        // When copying to the clipboard fails, the snackbar offers a save-to-file
                        // action that reuses the same JSON and file name.
                        snackbar(fragment, R.string.action_export_err).apply {
                            setAction(R.string.action_export_file) {
                                fragment.launchIo {
                                    saveToFile(json, fileName)
                                }
                            }
                            show()
                        }
                    }
                }
            }
        }
    }

    private suspend fun saveToFile(json: String, fileName: String) {
        // This must come before the picker is launched, because the exportConfig callback writes
        // the value stored here.
        DataStore.serverConfig = json
        host.onUi {
            startFilesForResult(it, exportConfig, fileName)
        }
    }

    private fun clearTraffic(entity: ProxyEntity, adapter: ProfileListAdapter) {
        // The service is null when the activity is not MainActivity or has no bound service; the
        // safe call then skips the live reset.
        val service = ((host.activity as? MainActivity)?.connection)?.service
        // The adapter's numbers are cleared at once, before the background reset runs.
        adapter.clearTraffic(entity.id)
        val profileIds = longArrayOf(entity.id)
        host.launchIo {
            try {
                // A failed reset in the service is only logged, so the database counters below are
                // still reset.
                service?.resetTraffic(profileIds)
            } catch (e: Exception) {
                Logs.w(e)
            }
            ProfileManager.resetTraffic(profileIds)
        }
    }

    private fun clearTestResults(entity: ProxyEntity) {
        host.launchIo {
            ProfileManager.clearTestResults(listOf(entity.id))
            // Asks the group to reload so the row no longer shows the cleared results.
            GroupRepo.postReload(entity.groupId)
        }
    }

    private fun findWarpEndpoint(entity: ProxyEntity) {
        host.launchIo {
            // Re-reads the profile from the database instead of using the row's entity; if the
            // profile is gone, nothing happens.
            val current = ProfileManager.getProfile(entity.id)
            if (current != null) {
                val baseProfile = ScanProfiles.cloneWarpScanBase(current)
                host.onUi {
                    // The WARP finder opens with the profile id only when a scan base could be
                    // cloned; otherwise the clone's error message is shown.
                    if (baseProfile.ok) {
                        warpFinder.launch(WarpFinderActivity.Request(current.id))
                    } else {
                        snackbar(it, baseProfile.error).show()
                    }
                }
            }
        }
    }

    /**
     * User-initiated reorder by [step]. In a group that keeps itself sorted, moving an unpinned profile
     * asks for confirmation first; otherwise the profile is moved right away.
     */
    private fun move(entity: ProxyEntity, step: Int, adapter: ProfileListAdapter) {
        val group = adapter.group
        // A null group, or a pinned profile, skips the confirmation.
        if (group != null && group.keepsSorted() && !adapter.isPinned(entity.id)) {
            host.requireContext().confirmAction(
                title = host.getString(R.string.profiles_order_change_title),
                summary = host.getString(R.string.profiles_order_change_message),
                action = R.string.move,
            ) { moveSwap(entity, step) }
            return
        }
        moveSwap(entity, step)
    }

    private fun moveSwap(entity: ProxyEntity, step: Int) {
        host.launchIo {
            // step is -1 for move up and 1 for move down, as passed from showMenu.
            ProfileManager.swapProfile(entity.groupId, entity.id, step)
        }
    }

    private fun resolve(entity: ProxyEntity) {
        host.launchIo {
            // An error string is returned, and a blank one means the resolve succeeded.
            val error = SubscriptionClient.resolveProfiles(entity.groupId, listOf(entity.id))
            if (error.isNotBlank()) {
                host.onUi { snackbar(it, error).show() }
            }
        }
    }

    private fun showServiceResults(entity: ProxyEntity) {
        host.launchIo {
            // Reads the stored profile again; a missing profile or an empty service check list
            // shows no dialog.
            val profile = ProfileManager.getProfile(entity.id) ?: return@launchIo
            if (profile.serviceChecks.isNotEmpty()) {
                val title = profile.displayName()
                val results = profile.serviceChecks
                host.onUi {
                    ServiceCheckDialog.show(it.requireContext(), title, results)
                }
            }
        }
    }

    fun showMenu(anchor: View, entity: ProxyEntity, adapter: ProfileListAdapter) {
        val popupMenu = PopupMenu(anchor.context, anchor)
        val inflater = popupMenu.menuInflater
        val menu = popupMenu.menu
        inflater.inflate(R.menu.double_column_item_menu, menu)
        // Edit and share appear in this menu only for the compact layouts.
        val showActions = adapter.isCompact || adapter.isCompactRow
        menu.findItem(R.id.action_edit).isVisible = showActions
        menu.findItem(R.id.action_share).isVisible = showActions
        menu.findItem(R.id.action_find_warp_endpoint)
            .setVisible(ScanProfiles.isWarpScanProfile(entity.outbound))
        val pinned = adapter.isPinned(entity.id)
        menu.findItem(R.id.action_pin).setTitle(
            if (pinned) R.string.profiles_unpin else R.string.profiles_pin
        )
        // memberIndex is -1 when the profile is not among memberIds, which hides both reorder
        // items.
        val memberIndex = adapter.memberIds.indexOf(entity.id)
        val boundary = adapter.pinnedHead()
        val showReorder = SagerNet.isTv && !adapter.isFiltered && memberIndex >= 0
        menu.findItem(R.id.action_move_up).apply {
            isVisible = showReorder
            // Moving up is blocked at the first position and at the boundary index, so a profile
            // cannot cross the pinnedHead boundary; with boundary 3, the profile at index 3 cannot
            // move up.
            isEnabled = memberIndex > 0 && memberIndex != boundary
        }
        menu.findItem(R.id.action_move_down).apply {
            isVisible = showReorder
            // Moving down is blocked at the last position and just before the boundary; with
            // boundary 3 and six members, indexes 2 and 5 cannot move down.
            isEnabled = memberIndex >= 0 && memberIndex < adapter.memberIds.size - 1 && memberIndex != boundary - 1
        }
        // The profile that is currently started cannot be deleted.
        menu.findItem(R.id.action_delete).isEnabled = !host.isStartedProfile(entity.id)
        val address = entity.outbound.server
        menu.findItem(R.id.action_resolve_domain).isVisible =
            !entity.outbound.invalid && address.isNotEmpty() && !address.isIpAddress()
        menu.findItem(R.id.action_clear_test_results).isVisible = entity.hasTestResults()
        menu.findItem(R.id.action_service_results).isVisible = entity.serviceChecks.isNotEmpty()
        // Testing the current service needs this profile to be the started one and the service to
        // be connected, and the profile type must not be autoselector.
        menu.findItem(R.id.action_test_service_current).isVisible =
            host.isStartedProfile(entity.id) &&
                DataStore.serviceState.connected &&
                entity.type != "autoselector"
        // Clearing traffic is offered only when the upload or download counter is nonzero.
        menu.findItem(R.id.action_clear_traffic_statistics).isVisible =
            entity.tx != 0L || entity.rx != 0L
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_edit -> edit(entity, adapter.group)
                R.id.action_move_up -> move(entity, -1, adapter)
                R.id.action_move_down -> move(entity, 1, adapter)
                R.id.action_share -> showShare(anchor, entity)
                R.id.action_test_url -> test(entity, 0)
                R.id.action_test_ip -> test(entity, 1)
                R.id.action_test_speed -> test(entity, 2)
                R.id.action_test_service -> ProfileTests.startServiceProfiles(host, listOf(entity.id), entity.groupId)
                R.id.action_test_service_current -> ProfileTests.startServiceCurrent(host)
                R.id.action_find_warp_endpoint -> findWarpEndpoint(entity)
                // pinned was read when the menu was built, so this sets the opposite state.
                R.id.action_pin -> setPinned(host, entity.groupId, listOf(entity.id), !pinned)
                R.id.action_resolve_domain -> resolve(entity)
                R.id.action_clear_test_results -> clearTestResults(entity)
                R.id.action_service_results -> showServiceResults(entity)
                R.id.action_clear_traffic_statistics -> clearTraffic(entity, adapter)
                R.id.action_delete -> delete(entity, adapter)
                else -> return@OnMenuItemClickListener false
            }
            true
        })
        popupMenu.show()
    }

    private fun delete(entity: ProxyEntity, adapter: ProfileListAdapter) {
        // With skipDeleteConfirmation set, the profile is removed at once; both paths go through
        // removeWithUndo.
        if (DataStore.skipDeleteConfirmation) {
            adapter.removeWithUndo(entity)
            return
        }
        val context = host.requireContext()
        context.confirmAction(
            title = context.resources.getQuantityString(R.plurals.confirm_remove_profiles, 1, 1),
            summary = entity.displayName(),
            action = R.string.delete
        ) {
            adapter.removeWithUndo(entity)
        }
    }

    private fun test(entity: ProxyEntity, testType: Int) {
        // testType follows the menu mapping: 0 for the URL test, 1 for the IP test and 2 for the
        // speed test.
        ProfileTests.startProfiles(host, testType, listOf(entity.id), entity.groupId)
    }

    companion object {
        /**
         * Takes a list of ids and any ConfigurationFragment, so pinning is not tied to a single
         * row; the database change runs inside launchIo.
         */
        fun setPinned(fragment: ConfigurationFragment, groupId: Long, profileIds: List<Long>, pinned: Boolean) {
            fragment.launchIo {
                if (pinned) {
                    ProfileManager.pinProfiles(groupId, profileIds)
                } else {
                    ProfileManager.unpinProfiles(groupId, profileIds)
                }
            }
        }
    }
}
