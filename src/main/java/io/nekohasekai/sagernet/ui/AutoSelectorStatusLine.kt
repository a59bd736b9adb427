/*
 * Drives the configuration page's status line by combining three flows: the auto-selector client's
 * live status, the running selector group behind the selected profile, and a 30-second tick. Each
 * emission yields summary text plus the group to open on tap, or null to clear the line. A
 * preference listener feeds profile changes in until collection ends.
 */
package io.nekohasekai.sagernet.ui

import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorClient
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorProfiles
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

/**
 * Feeds ConfigurationFragment's group-page status line with the running
 * auto-selector's live summary. A single 30s ticker refreshes the "Xm ago"
 * wording of the last switch.
 */
object AutoSelectorStatusLine {

    /**
     * Re-render interval so relative times like minutes ago stay current without a status change.
     */
    private const val TICK_MS = 30_000L

    suspend fun follow(fragment: ConfigurationFragment) {
        // Select-mode pages get no status line.
        if (fragment.select) return
        // Track DataStore.selectedProxy changes to find the running auto-
        // selector group. Start with the current value so the first emission
        // doesn't need a notification.
        val selectedProxyFlow = MutableStateFlow(DataStore.selectedProxy)
        val selChangeListener = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
                if (key == "profileId") selectedProxyFlow.value = DataStore.selectedProxy
            }
        }
        DataStore.configurationStore.registerChangeListener(selChangeListener)
        try {
            // mapLatest cancels a lookup still running when a newer id arrives; any lookup
            // exception becomes null, meaning no group.
            val autoSelectorGroupIdFlow = selectedProxyFlow.mapLatest { profileId ->
                withContext(Dispatchers.IO) {
                    runCatching {
                        AutoSelectorProfiles.runningSelectorOf(
                            ProfileManager.getProfile(profileId)
                        )?.id
                    }.getOrNull()
                }
            }
            val tickFlow = flow {
                while (true) {
                    // Emits before the first delay so combine can produce its first value
                    // immediately.
                    emit(Unit)
                    delay(TICK_MS)
                }
            }
            combine(
                AutoSelectorClient.INSTANCE.status,
                autoSelectorGroupIdFlow,
                tickFlow,
            ) { status, groupId, _ ->
                val ctx = fragment.context ?: return@combine null
                val summary = AutoSelectorTexts.summary(ctx, status)
                // A live summary wins and links to its own selector; otherwise the stopped text
                // appears only for a selector group while the service is not started.
                if (summary != null) summary to status.selectorId
                else if (groupId != null && !DataStore.serviceState.started) {
                    ctx.getString(R.string.autosel_status_stopped) to groupId
                } else null
            }.collect { value ->
                val (text, targetGroup) = value ?: run {
                    fragment.setRuntimeStatus(null)
                    return@collect
                }
                fragment.setRuntimeStatus(text) {
                    // Context is rechecked at tap time, since the fragment may have detached.
                    val ctx = fragment.context ?: return@setRuntimeStatus
                    fragment.startActivity(
                        AutoSelectorStatusActivity.intent(ctx, targetGroup),
                    )
                }
            }
        } finally {
            // Runs on cancellation too, so the listener never outlives the collector.
            DataStore.configurationStore.unregisterChangeListener(selChangeListener)
        }
    }
}
