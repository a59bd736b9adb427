/*
 * Updates the info card right away, then once a minute until the coroutine is cancelled.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.delay

internal suspend fun ConfigurationFragment.refreshInfoCard() {
    while (true) {
        updateInfoCard()
        delay(60_000)
    }
}
