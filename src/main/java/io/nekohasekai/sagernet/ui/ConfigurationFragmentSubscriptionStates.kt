/*
 * Stores each emitted per-group subscription state map on the fragment, then redraws group
 * progress.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.group.SubscriptionClient

internal suspend fun ConfigurationFragment.collectSubscriptionStates() {
    SubscriptionClient.states.collect { progressByGroup ->
        subscriptionStates = progressByGroup
        // The assignment comes first so the progress update reads the newest states.
        updateGroupProgress()
    }
}
