package io.nekohasekai.sagernet.ui.profiles

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.test.ServiceCatalog
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.test.ServiceCheckSelector
import io.nekohasekai.sagernet.ui.test.ServiceResults
import io.nekohasekai.sagernet.ui.test.TestSessionClient

/**
 * Starts profile tests through [TestSessionClient]. Large speed tests and service checks are
 * confirmed first, and a started test reveals its result column in the affected group.
 * Scopes: 0, 1 and 2 are the profile tests (2 is the speed test), 3 is the service check.
 */
object ProfileTests {

    /** Shows the "tests busy" snackbar on [fragment]. */
    private fun busy(fragment: ConfigurationFragment) {
        fragment.snackbar(R.string.profiles_test_busy).show()
    }

    /**
     * The service check's guards, applied before its session starts.
     *
     * An empty saved selection opens [ServiceCheckSelector] instead of starting, more than 100
     * profiles are refused, and more than 20 are confirmed first. When [start] reports that no
     * session was started, [onDeclined] is called.
     */
    private fun confirmService(
        context: Context, total: Int,
        onDeclined: () -> Unit, start: () -> Boolean,
    ) {
        // Only a catalog that loaded can prove the selection empty; an unloaded one
        // (`enabled == null`) goes on to start.
        val saved = ServiceCatalog.saved()
        if (saved != null && saved.enabled(ServiceResults.disabled)?.isEmpty() == true) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.service_check)
                .setMessage(R.string.service_check_none_selected)
                .setPositiveButton(R.string.service_check_services) { _, _ ->
                    ServiceCheckSelector.show(context)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }
        // This limit refuses outright with no way to continue. It runs after the empty-selection
        // check, so an empty selection shows the selector even for more than 100 profiles.
        if (total > 100) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.service_check)
                .setMessage(context.getString(R.string.service_check_too_many, 100))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // A large set is confirmed before it starts.
        if (total > 20) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.service_check)
                .setMessage(context.getString(R.string.service_check_confirm, total))
                .setPositiveButton(R.string.profiles_test_start) { _, _ ->
                    report(start(), onDeclined)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }
        report(start(), onDeclined)
    }

    /** Calls [onDeclined] when the session did not start. */
    private fun report(started: Boolean, onDeclined: () -> Unit) {
        if (!started) onDeclined()
    }

    /** Reveals the [scope] column in the group [entryId] when [tested]; returns [tested]. */
    private fun showTested(scope: Int, entryId: Long, tested: Boolean): Boolean {
        if (tested) showTestedColumn(scope, entryId)
        return tested
    }

    /** Persists the group's visible-column bit for [scope] and notifies the group, so a fresh test column appears. */
    internal fun showTestedColumn(scope: Int, entryId: Long) {
        // A non-positive id names no group, so callers can pass 0 to reveal nothing.
        if (entryId <= 0) return
        // Scopes 0, 1 and 2 map to the visible-column bits 8, 16 and 32; other scopes have no column.
        val bit = when (scope) {
            0 -> 8
            1 -> 16
            2 -> 32
            else -> return
        }
        runOnDefaultDispatcher {
            var changed = false
            val group = GroupFields.update(entryId) {
                // The flag is set only when the bit was clear, so a column that is already visible
                // causes no group notification. For example, scope 1 turns visibleColumns 8 into
                // 24.
                if ((it.visibleColumns and bit) == 0) {
                    it.updateVisibleColumns(it.visibleColumns or bit)
                    changed = true
                }
            }
            // A null group means the update did not yield one, and nothing is posted.
            if (changed && group != null) GroupRepo.postUpdate(group)
        }
    }

    /** Reveals the [scope] column in the running profile's group. */
    internal fun showTestedColumnOfRunning(scope: Int) {
        runOnDefaultDispatcher {
            // When no running profile is found, no column is revealed.
            val profile = ProfileManager.getProfile(ProfileManager.runningProfileId()) ?: return@runOnDefaultDispatcher
            showTestedColumn(scope, profile.groupId)
        }
    }

    /** Tests the whole group; a speed test is confirmed first. */
    fun startGroup(fragment: ConfigurationFragment, scope: Int, groupId: Long) {
        // A group always counts as several profiles, so its speed test is confirmed whatever its
        // member count.
        confirmSpeed(fragment, scope, true) {
            showTested(scope, groupId, TestSessionClient.startGroup(scope, groupId))
        }
    }

    /**
     * Tests the given profiles. A speed test is confirmed only for more than one id, and an empty
     * list returns without any feedback. The column is revealed in showTestedGroupId, not in the
     * profiles' own groups.
     */
    fun startProfiles(fragment: ConfigurationFragment, scope: Int, ids: List<Long>, showTestedGroupId: Long) {
        if (ids.isEmpty()) return
        confirmSpeed(fragment, scope, ids.size > 1) {
            showTested(scope, showTestedGroupId, TestSessionClient.startProfiles(scope, ids, showTestedGroupId))
        }
    }

    /** Service check of the running profile, reporting a refusal on [fragment]. */
    fun startServiceCurrent(fragment: ConfigurationFragment) {
        startServiceCurrent(fragment.requireContext()) { busy(fragment) }
    }

    /** Service check of every member of the group. */
    fun startServiceGroup(fragment: ConfigurationFragment, groupId: Long) {
        fragment.launchIo {
            // The member count is read off the UI thread; the dialogs then need the UI thread.
            val total = ProfileManager.memberIds(groupId).size
            fragment.onUi {
                confirmService(
                    fragment.requireContext(), total,
                    { busy(fragment) },
                    { showTested(3, groupId, TestSessionClient.startGroup(3, groupId)) },
                )
            }
        }
    }

    /** Service check of the given profiles. */
    fun startServiceProfiles(fragment: ConfigurationFragment, ids: List<Long>, showTestedGroupId: Long) {
        if (ids.isEmpty()) return
        confirmService(
            fragment.requireContext(), ids.size,
            { busy(fragment) },
            { showTested(3, showTestedGroupId, TestSessionClient.startProfiles(3, ids, showTestedGroupId)) },
        )
    }


    /** Service check of the running profile; [onBusy] is called when it did not start. */
    fun startServiceCurrent(context: Context, onBusy: () -> Unit) {
        // A total of 1 never reaches the size limits, so only the empty-selection guard applies
        // here. The column is revealed only after the session has started.
        confirmService(
            context, 1, onDeclined = onBusy,
            start = { TestSessionClient.startCurrent(3).also { if (it) showTestedColumnOfRunning(3) } },
        )
    }

    /** Confirms a speed test of several profiles before [start]; other tests start at once. */
    private fun confirmSpeed(fragment: ConfigurationFragment, scope: Int, multi: Boolean, start: () -> Boolean) {
        if (scope == 2 && multi) {
            MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle(R.string.speed_test_confirm_title)
                .setMessage(R.string.speed_test_confirm_message)
                .setPositiveButton(R.string.profiles_test_start) { _, _ ->
                    report(fragment, start())
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }
        report(fragment, start())
    }

    /** Shows [busy] when the test did not start. */
    private fun report(fragment: ConfigurationFragment, started: Boolean) {
        if (!started) busy(fragment)
    }
}
