package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.delay

/** Waits until the service has stopped, polling every 100 ms. */
suspend fun waitForStopService() {
    while (BackupFragment.stopServiceRunning()) {
        // delay suspends rather than blocking, so the calling thread stays free.
        delay(100)
    }
}
