/*
 * Wires database change notifications to the fragment and starts four more watchers as children of
 * the calling scope, so cancelling that scope stops all of them.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.profiles.ProfilesDbWatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the profile database watcher and the fragment's background watchers;
// every call after the first tells the watcher that it is a restart.
internal suspend fun CoroutineScope.watchProfiles(
    fragment: ConfigurationFragment,
    restarted: Ref.BooleanRef,
) {
    // The first lambda handles profile updates, the second reloads groups, and start reads
    // restarted before it is changed below.
    ProfilesDbWatcher({ profilesUpdate(fragment) }) { fragment.reloadGroups() }.start(
        this,
        restarted.element,
    )
    // This is set after start, so the current call sees the old value and every later call sees
    // true.
    restarted.element = true
    launch { watchTask3(fragment) }
    launch { watchTask4(fragment) }
    launch { watchTask5(fragment) }
    launch { watchTask6(fragment) }
}
